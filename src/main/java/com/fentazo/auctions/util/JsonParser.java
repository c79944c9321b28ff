/*
 * Wraps one shared Gson instance: it reads JSON from streams or strings into the requested class,
 * and writes objects as UTF-8 JSON request bodies.
 */
package com.fentazo.auctions.util;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class JsonParser {
    private static final JsonParser sInstance = new JsonParser();

    private final Gson mGson = new Gson();

    public static JsonParser getInstance() {
        return sInstance;
    }

    /**
     * Decodes as UTF-8 whatever the platform default is, and leaves closing the stream to the
     * caller; callers cast the returned Object.
     */
    public Object fromJson(InputStream stream, Class<?> classOfT) {
        return mGson.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), classOfT);
    }

    public Object fromJson(String json, Class<?> classOfT) {
        return mGson.fromJson(json, classOfT);
    }

    /**
     * @return The object's JSON as a request body.
     */
    public TypedInput toTypedInput(Object object) {
        return new TypedByteArray("application/json; charset=UTF-8",
                mGson.toJson(object).getBytes(StandardCharsets.UTF_8));
    }
}
