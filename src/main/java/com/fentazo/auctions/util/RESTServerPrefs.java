/*
 * Reads and writes the server URL in a private SharedPreferences file, and falls back to the
 * default_server_url string when none is stored.
 */
package com.fentazo.auctions.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentazo.auctions.R;

/**
 * The address of the auction server, kept as a setting.
 */
public class RESTServerPrefs {
    private static final String PREFS_NAME = "rest_server";
    private static final String KEY_SERVER_URL = "server_url";
    private static final RESTServerPrefs sInstance = new RESTServerPrefs();

    public static RESTServerPrefs getInstance() {
        return sInstance;
    }

    /**
     * Fetched through the app instance at each call, so it works only after
     * BaseApplication.onCreate has run.
     */
    private SharedPreferences getPrefs() {
        return BaseApplication.getAppInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getServerURL() {
        return getPrefs().getString(KEY_SERVER_URL,
                BaseApplication.getAppInstance().getString(R.string.default_server_url));
    }

    public void setServerURL(String serverUrl) {
        // apply writes to disk later but updates memory at once, so the next getServerURL, and
        // with it the next call's endpoint, already uses the new URL.
        getPrefs().edit().putString(KEY_SERVER_URL, serverUrl).apply();
    }
}
