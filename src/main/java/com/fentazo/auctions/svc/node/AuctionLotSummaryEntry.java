package com.fentazo.auctions.svc.node;

import com.fentazo.auctions.svc.AuctionsApiURLs;

public class AuctionLotSummaryEntry {
    public String id;
    public String lot_number;
    public String title;
    public String image;
    public double current_price;
    /** End of bidding, in milliseconds since the epoch. */
    public long end_time;
    public boolean is_watched;
    public AuctionSummaryEntry auction;

    private transient boolean mFake;

    /**
     * @return A placeholder for a position whose page is not loaded yet.
     */
    public static AuctionLotSummaryEntry createFake() {
        AuctionLotSummaryEntry entry = new AuctionLotSummaryEntry();
        entry.mFake = true;
        return entry;
    }

    public boolean isFake() {
        return mFake;
    }

    public String getId() {
        return id;
    }

    public String getDetailUrl() {
        return AuctionsApiURLs.getLotURL(id);
    }

    public AuctionSummaryEntry getAuction() {
        return auction;
    }
}
