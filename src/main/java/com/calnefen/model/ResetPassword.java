package com.calnefen.model;

/**
 * Request body for setting a new password; only one of email and mobilePhone is filled.
 */
public class ResetPassword {
    public String email;
    public String mobilePhone;
    public String checkCode;
    public String password;
}
