/*
 * Event holding one lot-query answer: the request URL it belongs to, the server's query info and
 * the page of lots. The URL lets a receiver tell which of its requests the answer belongs to.
 */
package com.fentazo.auctions.event;

import com.fentazo.auctions.svc.node.AuctionLotSummaryEntry;
import com.fentazo.auctions.svc.node.QueryInfo;

import java.util.Collection;

/**
 * A page of lots that the server answered for a request URL.
 */
public class LotQueryResponseEvent {
    private final String mRequestUrl;
    private final QueryInfo mQueryInfo;
    private final Collection<AuctionLotSummaryEntry> mLots;

    public LotQueryResponseEvent(String requestUrl, QueryInfo queryInfo, Collection<AuctionLotSummaryEntry> lots) {
        mRequestUrl = requestUrl;
        mQueryInfo = queryInfo;
        mLots = lots;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public QueryInfo getQueryInfo() {
        return mQueryInfo;
    }

    public Collection<AuctionLotSummaryEntry> getLots() {
        return mLots;
    }
}
