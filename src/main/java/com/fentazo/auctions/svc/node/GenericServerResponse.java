package com.fentazo.auctions.svc.node;

/**
 * The body every server answer may carry: an error message when the call failed.
 */
public class GenericServerResponse {
    public String error;

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }
}
