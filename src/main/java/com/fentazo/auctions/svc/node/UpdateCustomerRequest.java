/*
 * Request body with the customer's first name, last name and phone.
 */
package com.fentazo.auctions.svc.node;

public class UpdateCustomerRequest {
    public String first_name;
    public String last_name;
    public String phone;
}
