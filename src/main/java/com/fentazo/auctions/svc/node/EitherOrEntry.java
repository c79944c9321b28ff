package com.fentazo.auctions.svc.node;

/**
 * How many lots of an either-or bid group the bidder wants at most.
 */
public class EitherOrEntry {
    public String group_id;
    public int quantity;
}
