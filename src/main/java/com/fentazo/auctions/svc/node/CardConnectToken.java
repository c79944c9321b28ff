/*
 * Card token message holding an action name and the token, which getToken returns.
 */
package com.fentazo.auctions.svc.node;

public class CardConnectToken {
    public String action;
    public String token;

    public String getToken() {
        return token;
    }
}
