/*
 * Pairs a card processor's token with the card details the app shows. setCustomerData copies those
 * details from a Stripe Card and keeps only the last four digits of the number.
 */
package com.fentazo.auctions.svc.node;

import com.stripe.android.model.Card;

/**
 * A card as the server stores it: the card processor's token instead of the number.
 */
public class TokenizedCreditCard {
    public String card_service;
    public String token;
    public String last4;
    public String name;
    public int exp_month;
    public int exp_year;

    public TokenizedCreditCard(String cardService, String token) {
        this.card_service = cardService;
        this.token = token;
    }

    public void setCustomerData(Card card, String cardService) {
        card_service = cardService;
        String number = card.getNumber();
        // Math.max keeps a number shorter than four digits whole, so "123" stays "123" and never
        // gives a negative start index.
        last4 = number.substring(Math.max(0, number.length() - 4));
        name = card.getName();
        exp_month = card.getExpMonth();
        exp_year = card.getExpYear();
    }
}
