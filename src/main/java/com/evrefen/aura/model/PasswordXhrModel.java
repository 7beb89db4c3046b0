package com.evrefen.aura.model;

/** The password change answers only its message, as the forgotten-password request does. */
public class PasswordXhrModel extends ForgetXhrModel {
}
