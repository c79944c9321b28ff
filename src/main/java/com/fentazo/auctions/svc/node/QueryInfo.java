package com.fentazo.auctions.svc.node;

public class QueryInfo {
    public int total_num_results;
    public int page_start_offset;
    public String next_page_url;

    /**
     * @return The URL of the next page, or null on the last page.
     */
    public String getNextPageURL() {
        return next_page_url;
    }
}
