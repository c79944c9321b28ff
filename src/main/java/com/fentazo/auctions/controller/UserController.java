/*
 * Tells whether the tenant's payment processor equals a fixed name, asking the server only when
 * private shared preferences hold no answer yet and storing the answer there afterwards.
 */
package com.fentazo.auctions.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentazo.auctions.svc.AuctionsApiServiceAdapter;
import com.fentazo.auctions.svc.err.ServerException;

public class UserController {
    private static final String PREFS_NAME = "app";
    private static final String KEY_PAYMENT_PROCESSOR = "payment_processor";
    private static final String PAYMENT_PROCESSOR_CARDCONNECT = "cardconnect";

    private final AuctionsApiServiceAdapter mAdapter;

    public UserController(AuctionsApiServiceAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * @return Whether the tenant's payment processor is CardConnect; asked of the server once,
     * then kept.
     */
    public boolean isUsingCardConnect(Context context) throws ServerException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String processor = prefs.getString(KEY_PAYMENT_PROCESSOR, null);
        // Only a missing key triggers the server call, which may throw ServerException; if the
        // server returns null, putString removes the key, so the next call asks again.
        if (processor == null) {
            processor = mAdapter.getPaymentProcessorType().payment_processor;
            prefs.edit().putString(KEY_PAYMENT_PROCESSOR, processor).apply();
        }
        return PAYMENT_PROCESSOR_CARDCONNECT.equals(processor);
    }
}
