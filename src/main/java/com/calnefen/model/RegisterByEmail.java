package com.calnefen.model;

/**
 * Request body for registering with an email address.
 */
public class RegisterByEmail {
    public String email;
    public String password;
}
