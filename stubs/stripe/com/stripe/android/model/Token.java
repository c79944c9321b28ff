/*
 * Stand-in for the card payment service's token model: the id that stands for a card.
 */
package com.stripe.android.model;

public class Token {
    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
