/*
 * Holder for an answer that carries only a message; PasswordXhrModel extends it unchanged, and
 * toString prints the runtime subclass's name.
 */
package com.evrefen.aura.model;

/** A successful answer that carries only its message. */
public class ForgetXhrModel {
    private boolean status;
    private String message;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{status=" + status + ", message='" + message + "'}";
    }
}
