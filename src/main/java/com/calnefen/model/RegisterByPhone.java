package com.calnefen.model;

/**
 * Request body for registering with a phone number and the code sent to it.
 */
public class RegisterByPhone {
    public String checkCode;
    public String mobilePhone;
    public String password;
}
