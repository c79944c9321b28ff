/*
 * Request body naming the card service and payment method id, and whether the terms were accepted.
 */
package com.fentazo.auctions.svc.node;

public class RegisterToBidRequest {
    public String card_service;
    public String payment_method_id;
    public boolean accepted_terms;
}
