package com.fentazo.auctions.svc.err;

/**
 * An error that the auction server reported for a call.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

    public static ServerException createInstance(String error) {
        return new ServerException(error);
    }
}
