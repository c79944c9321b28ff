/*
 * JSON node holding a single document URL.
 */
package com.fentazo.auctions.svc.node;

public class DocumentUrlEntry {
    public String url;
}
