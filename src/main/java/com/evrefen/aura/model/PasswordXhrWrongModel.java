package com.evrefen.aura.model;

/** Every endpoint fails with the same body as the login's. */
public class PasswordXhrWrongModel extends AuthenticationXhrWrongModel {
}
