/*
 * One page of upcoming auctions with its paging info, or an error.
 */
package com.fentazo.auctions.svc.node;

import java.util.List;

public class UpcomingAuctionsResponse extends GenericServerResponse {
    public QueryInfo query_info;
    public List<AuctionSummaryEntry> results;
}
