/*
 * A saved payment card: its service, last4, holder name, expiry month and year, and a preferred
 * flag.
 */
package com.fentazo.auctions.svc.node;

public class CreditCardEntry {
    public String id;
    public String card_service;
    public String last4;
    public String name;
    public int exp_month;
    public int exp_year;
    public boolean preferred;
}
