package com.calnefen.controler.remote.command;

/**
 * What JsonCmdParser makes of one message from the device.
 */
public class ParseResults {

    public static class ParseResult {
        /**
         * Message type: 10001 mode change, 10002 heartbeat reply, 10003 close.
         */
        public int type;
        /**
         * 10000 means success; a message without a result code counts as success.
         */
        public int resultCode = 10000;
        /**
         * The "value" of msgContents (an Integer for a mode), else the msgContents object itself.
         */
        public Object payload;
    }
}
