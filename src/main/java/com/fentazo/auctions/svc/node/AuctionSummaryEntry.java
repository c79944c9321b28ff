/*
 * An auction's id and title, plus the URL of its lot list, built from the id at each call.
 */
package com.fentazo.auctions.svc.node;

import com.fentazo.auctions.svc.AuctionsApiURLs;

public class AuctionSummaryEntry {
    public String id;
    public String title;

    public String getId() {
        return id;
    }

    public String getLotUrl() {
        return AuctionsApiURLs.getAuctionLotsUrl(id);
    }
}
