/*
 * Holder for the backend's failure body. The five subclasses named after each endpoint add
 * nothing, so every failure is read through getMessage and getError_code here, and the code is
 * kept as a string.
 */
package com.evrefen.aura.model;

/** A failed answer of the backend: {"status":false, "message":..., "error_code":"N"}. */
public class AuthenticationXhrWrongModel {
    private boolean status;
    private String message;
    private String error_code;

    public String getMessage() {
        return message;
    }

    public String getError_code() {
        return error_code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{status=" + status + ", message='" + message + "', error_code='" + error_code + "'}";
    }
}
