package com.fentazo.auctions.svc.node;

import com.fentazo.auctions.util.JsonParser;

import retrofit.mime.TypedInput;

public class BidEntry {
    public String lot_id;
    public double amount;
    /** Set on the bids of a group, which are sent together. */
    public String group_id;

    public TypedInput getAsTypedInput() {
        return JsonParser.getInstance().toTypedInput(this);
    }
}
