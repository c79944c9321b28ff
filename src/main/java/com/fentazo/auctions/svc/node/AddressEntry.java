package com.fentazo.auctions.svc.node;

public class AddressEntry {
    public String id;
    /** user, shipping or billing; set by the server. */
    public String type;
    public String line1;
    public String city;
    public String postal_code;
    public String country;
}
