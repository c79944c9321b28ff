/*
 * Server answer holding one auction's summary in response, or an error.
 */
package com.fentazo.auctions.svc.node;

public class AuctionDetailResponse extends GenericServerResponse {
    public AuctionSummaryEntry response;
}
