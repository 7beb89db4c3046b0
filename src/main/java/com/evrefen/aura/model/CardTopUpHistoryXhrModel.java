/*
 * Holder for the history answer: getStatus gives the success flag, and getData gives rows of the
 * type CardTopUpHistoryAdapter.execute takes. data stays null until filled, and toString prints
 * each row through that row's toString.
 */
package com.evrefen.aura.model;

import java.util.List;

/** The member's past top-ups. */
public class CardTopUpHistoryXhrModel {
    private boolean status;
    private String message;
    private List<CardTopUpHistoryRespondModel> data;

    public boolean getStatus() {
        return status;
    }

    public List<CardTopUpHistoryRespondModel> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CardTopUpHistoryXhrModel{status=" + status + ", message='" + message + "', data=" + data + "}";
    }
}
