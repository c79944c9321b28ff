package com.fentazo.auctions.svc.node;

import com.fentazo.auctions.util.JsonParser;

import retrofit.mime.TypedInput;

/**
 * The most the bidder will spend in an auction.
 */
public class MaxSpendableEntry {
    public double max_spendable;

    public TypedInput getAsTypedInput() {
        return JsonParser.getInstance().toTypedInput(this);
    }
}
