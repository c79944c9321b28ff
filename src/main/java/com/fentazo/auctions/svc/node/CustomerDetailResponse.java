/*
 * A customer's profile: username, email, names and phone, plus lists of saved addresses and
 * payment cards, or an error.
 */
package com.fentazo.auctions.svc.node;

import java.util.List;

public class CustomerDetailResponse extends GenericServerResponse {
    public String username;
    public String email;
    public String first_name;
    public String last_name;
    public String phone;
    public List<AddressEntry> addresses;
    public List<CreditCardEntry> payment_methods;
}
