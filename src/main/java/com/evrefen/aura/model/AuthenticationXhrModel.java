/*
 * Holder for a successful login answer, which RegisterXhrModel reuses unchanged. Nothing here
 * assigns the fields and there are no setters, so they keep false and null unless filled by
 * reflection from outside. getData exposes the nested User, and toString prints it through User's
 * own toString.
 */
package com.evrefen.aura.model;

/** A successful login: the member's details and a new session token. */
public class AuthenticationXhrModel {
    private boolean status;
    private String message;
    private User data;

    public User getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{status=" + status + ", message='" + message + "', data=" + data + "}";
    }

    /**
     * Each getter returns null until filled; AccountTest expects getValid_date's string to end up
     * unchanged under valid_date in the Aura preferences.
     */
    public static class User {
        private String first_name;
        private String email;
        private String phone;
        private String token;
        private String valid_date;

        public String getFirst_name() {
            return first_name;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getToken() {
            return token;
        }

        public String getValid_date() {
            return valid_date;
        }

        @Override
        public String toString() {
            // the token is left out of the logs
            return "{first_name='" + first_name + "', email='" + email + "', valid_date='" + valid_date + "'}";
        }
    }
}
