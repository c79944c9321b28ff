/*
 * Request body carrying a card's holder name and its expiry month and year.
 */
package com.fentazo.auctions.svc.node;

public class EditCreditCardRequest {
    public String name;
    public int exp_month;
    public int exp_year;
}
