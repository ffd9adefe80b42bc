package com.calnefen.model;

/**
 * Addresses of the uploaded portrait, as the server returns them.
 */
public class PortraitDetail {
    public String maxPortraitPath;
    public String minPortraitPath;
}
