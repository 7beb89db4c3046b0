/*
 * Holder for a successful top-up answer: getData returns the nested ValidDate, whose single field
 * is the new expiry string. toString flattens that nested object into one valid_date entry.
 */
package com.evrefen.aura.model;

/** A successful top-up: its message and the new music expiry date. */
public class CardTopUpXhrModel {
    private boolean status;
    private String message;
    private ValidDate data;

    public String getMessage() {
        return message;
    }

    public ValidDate getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CardTopUpXhrModel{status=" + status + ", message='" + message + "', valid_date='" + data.getValid_date() + "'}";
    }

    public static class ValidDate {
        private String valid_date;

        public String getValid_date() {
            return valid_date;
        }
    }
}
