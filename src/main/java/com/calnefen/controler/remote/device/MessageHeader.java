/*
 * Plain mutable holder for a message header's code, size, flags, text and length.
 */
package com.calnefen.controler.remote.device;

public class MessageHeader {
    public int code;
    public int size;
    public byte flags;
    public String text;
    public long length;
}
