/*
 * Server answer wrapping a document URL entry, returned by getResponse.
 */
package com.fentazo.auctions.svc.node;

public class DocumentUrlResponse extends GenericServerResponse {
    public DocumentUrlEntry response;

    public DocumentUrlEntry getResponse() {
        return response;
    }
}
