package com.calnefen.file.util;

/**
 * Counts the disconnect dialogs shown in this process; the count goes along with the
 * "timeout_disconnect_number" analytics event.
 */
public class DisconnectCounter {
    public static int count = 0;
}
