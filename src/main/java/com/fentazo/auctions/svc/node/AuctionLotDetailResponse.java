/*
 * Server answer holding one lot's summary in response, or an error.
 */
package com.fentazo.auctions.svc.node;

public class AuctionLotDetailResponse extends GenericServerResponse {
    public AuctionLotSummaryEntry response;
}
