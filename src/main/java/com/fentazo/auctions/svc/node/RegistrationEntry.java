/*
 * Holds a registration's payment method id and phone, and turns itself into a UTF-8 JSON request
 * body through the shared JsonParser.
 */
package com.fentazo.auctions.svc.node;

import com.fentazo.auctions.util.JsonParser;

import retrofit.mime.TypedInput;

/**
 * The bidder's registration in an auction.
 */
public class RegistrationEntry {
    public String payment_method_id;
    public String phone;

    public TypedInput getAsTypedInput() {
        return JsonParser.getInstance().toTypedInput(this);
    }
}
