package com.calnefen.model;

/**
 * Login request body: the account (phone with country code, or email) and the encrypted password.
 */
public class User {
    public String userName;
    public String password;
}
