/*
 * Stand-in for the card payment service's card model: the card data the app tokenizes.
 */
package com.stripe.android.model;

public class Card {
    private final String mNumber;
    private final int mExpMonth;
    private final int mExpYear;
    private final String mName;

    public Card(String number, int expMonth, int expYear, String name) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getExpMonth() {
        return mExpMonth;
    }

    public int getExpYear() {
        return mExpYear;
    }

    public String getName() {
        return mName;
    }
}
