/*
 * Sign-up request body: username, password, email, and first and last names.
 */
package com.fentazo.auctions.svc.node;

public class UserRegistrationRequest {
    public String username;
    public String password;
    public String email;
    public String first_name;
    public String last_name;
}
