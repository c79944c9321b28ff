/*
 * One page of lot results with its paging info, or an error.
 */
package com.fentazo.auctions.svc.node;

import java.util.List;

public class AuctionLotsResponse extends GenericServerResponse {
    public QueryInfo query_info;
    public List<AuctionLotSummaryEntry> results;
}
