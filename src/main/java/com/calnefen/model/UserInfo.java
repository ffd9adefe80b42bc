package com.calnefen.model;

/**
 * The signed-in user's profile. mobilePhone holds the bare number and fullMobilePhone the same
 * number with its "+86" prefix.
 */
public class UserInfo implements Cloneable {
    public long userId;
    public String nickName;
    /**
     * "M" or "F".
     */
    public String sex;
    public String mobilePhone;
    public String fullMobilePhone;
    public String email;
    public String password;
    public String token;
    public String headUrl;
    public String portraitPhotoMin;
    public String portraitPhotoMax;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
