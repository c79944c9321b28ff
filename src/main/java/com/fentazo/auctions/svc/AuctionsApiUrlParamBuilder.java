/*
 * Splits a URL into its path and its query pairs, keeps the pairs in first-seen order, lets the
 * setters overwrite or append paging, lot and fieldset parameters, and joins everything back in
 * build. Values that came with the URL are written back as they were, and only values given to the
 * setters are percent-encoded.
 */
package com.fentazo.auctions.svc;

import android.net.Uri;
import android.text.TextUtils;

import com.fentazo.auctions.svc.node.Fieldset;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds query parameters to a URL; a parameter the URL already has takes the new value.
 */
public class AuctionsApiUrlParamBuilder {
    private final String mPath;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public AuctionsApiUrlParamBuilder(String url) {
        int query = url.indexOf('?');
        mPath = query < 0 ? url : url.substring(0, query);
        if (query >= 0) {
            // Empty pairs from "&&" or a trailing "&" are dropped, and a bare name without "="
            // keeps a null value and is written back without "=". A repeated name keeps its last
            // value but its first position.
            for (String pair : url.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    mParams.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
                }
            }
        }
    }

    private AuctionsApiUrlParamBuilder put(String name, String value) {
        // Uri.encode escapes characters such as the comma, so the comma that joins the fieldsets
        // is sent as %2C.
        mParams.put(name, Uri.encode(value));
        return this;
    }

    public AuctionsApiUrlParamBuilder setPageSize(int pageSize) {
        return put("page_size", String.valueOf(pageSize));
    }

    public AuctionsApiUrlParamBuilder setOffset(int offset) {
        return put("page_start_offset", String.valueOf(offset));
    }

    public AuctionsApiUrlParamBuilder goToLot(String lotId) {
        return put("go_to_lot", lotId);
    }

    public AuctionsApiUrlParamBuilder setFieldset(List<Fieldset> fieldsets) {
        return put("fieldset", TextUtils.join(",", fieldsets));
    }

    public String build() {
        StringBuilder url = new StringBuilder(mPath);
        char separator = '?';
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            url.append(separator).append(param.getKey());
            if (param.getValue() != null) {
                url.append('=').append(param.getValue());
            }
            separator = '&';
        }
        return url.toString();
    }
}
