package com.fentazo.auctions.svc;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A plain HTTP request whose body is read as a stream.
 */
public class RawHttpRequest {
    private final OkHttpClient mHttpClient;
    private final Request.Builder mBuilder;
    private String mMethod = "GET";

    public RawHttpRequest(OkHttpClient httpClient, String uri) {
        mHttpClient = httpClient;
        mBuilder = new Request.Builder().url(uri);
    }

    public RawHttpRequest get() {
        mMethod = "GET";
        return this;
    }

    public RawHttpRequest post() {
        mMethod = "POST";
        return this;
    }

    public RawHttpRequest delete() {
        mMethod = "DELETE";
        return this;
    }

    public RawHttpRequest acceptsJson() {
        return header("Accept", "application/json");
    }

    public RawHttpRequest authorization(String value) {
        return header("Authorization", value);
    }

    public RawHttpRequest basicAuth(String user, String secret) {
        return authorization(Credentials.basic(user, secret));
    }

    public RawHttpRequest header(String name, String value) {
        mBuilder.header(name, value);
        return this;
    }

    public RawHttpRequest contentType(String type, String charset) {
        return header("Content-Type", charset == null || charset.isEmpty() ? type : type + "; charset=" + charset);
    }

    /**
     * Sends the request.
     *
     * @return The body of the answer, whatever its status, so that an error body can be read.
     * @throws IOException When the server can't be reached.
     */
    public InputStream stream() throws IOException {
        RequestBody body = mMethod.equals("POST") ? RequestBody.create(null, new byte[0]) : null;
        return mHttpClient.newCall(mBuilder.method(mMethod, body).build()).execute().body().byteStream();
    }
}
