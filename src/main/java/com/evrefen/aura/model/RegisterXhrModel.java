package com.evrefen.aura.model;

/** A successful registration answers the new member as a login does, with its token. */
public class RegisterXhrModel extends AuthenticationXhrModel {
}
