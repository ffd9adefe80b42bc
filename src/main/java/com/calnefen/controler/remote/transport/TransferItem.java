package com.calnefen.controler.remote.transport;

/**
 * One file to upload; actionCode is the first byte of its frame (16 for a plain file).
 */
public class TransferItem {
    public String filePath;
    public String fileName;
    public long fileSize;
    public int actionCode;
}
