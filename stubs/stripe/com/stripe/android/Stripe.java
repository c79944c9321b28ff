/*
 * Stand-in for the card payment service's Android client (a billing service, not rebuilt here):
 * it tokenizes a card locally, with no network call and no charge.
 */
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    public Stripe(String publishableKey) {
    }

    public Token createToken(Card card) {
        return new Token("tok_" + UUID.randomUUID().toString().replace("-", ""));
    }
}
