/*
 * Server answer naming the tenant's payment processor, or an error.
 */
package com.fentazo.auctions.svc.node;

public class TenantResponse extends GenericServerResponse {
    public String payment_processor;
}
