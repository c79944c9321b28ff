/*
 * Server answer giving a currency's code and symbol, or an error.
 */
package com.fentazo.auctions.svc.node;

public class CurrencyResponse extends GenericServerResponse {
    public String code;
    public String symbol;
}
