package com.fentazo.auctions.svc.node;

/**
 * A group of lot fields that a query asks the server for.
 */
public enum Fieldset {
    summary, images, auction
}
