package com.fentazo.auctions.svc.err;

/**
 * A query that the server answered with no results.
 */
public class ClientEmptyResultsException extends Exception {
}
