/*
 * One row of the history list as CardTopUpHistoryAdapter reads it: card_number and topup_date are
 * shown as given, and days is an int that defaults to 0 when unset.
 */
package com.evrefen.aura.model;

/** One past top-up: the card used, when, and the days it added. */
public class CardTopUpHistoryRespondModel {
    private String card_number;
    private String topup_date;
    private int days;

    public String getCard_number() {
        return card_number;
    }

    public String getTopup_date() {
        return topup_date;
    }

    public int getDays() {
        return days;
    }

    @Override
    public String toString() {
        return "{card_number='" + card_number + "', topup_date='" + topup_date + "', days=" + days + "}";
    }
}
