/*
 * Login answer holding the access token and its type, or an error.
 */
package com.fentazo.auctions.svc.node;

public class AuthObject extends GenericServerResponse {
    public String access_token;
    public String token_type;
}
