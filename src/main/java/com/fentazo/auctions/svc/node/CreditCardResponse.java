/*
 * Server answer holding one saved payment card, or an error.
 */
package com.fentazo.auctions.svc.node;

public class CreditCardResponse extends GenericServerResponse {
    public CreditCardEntry response;
}
