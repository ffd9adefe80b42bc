/*
 * Turns one device message string into a ParseResults.ParseResult through a shared instance. The
 * "type" must be present and numeric, or getInt throws and the method returns null; "resultCode"
 * falls back to 10000.
 */
package com.calnefen.controler.remote.command;

import com.calnefen.rklogger.core.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the messages JsonCmdBuilder's format describes:
 * {"type": int, "resultCode": int, "msgContents": {"value": ...}}.
 */
public class JsonCmdParser {
    private static final JsonCmdParser instance = new JsonCmdParser();

    public static JsonCmdParser getInstance() {
        return instance;
    }

    /**
     * Returns null for anything that is not such a message.
     */
    public ParseResults.ParseResult parse(String message) {
        if (message == null) return null;
        try {
            JSONObject json = new JSONObject(message);
            ParseResults.ParseResult result = new ParseResults.ParseResult();
            result.type = json.getInt("type");
            result.resultCode = json.optInt("resultCode", 10000);
            JSONObject contents = json.optJSONObject("msgContents");
            if (contents != null) {
                // The payload is the "value" entry when there is one, so {"value":2} gives the
                // Integer 2. Otherwise it is the whole msgContents object, and without msgContents
                // it stays null.
                result.payload = contents.has("value") ? contents.get("value") : contents;
            }
            return result;
        } catch (JSONException e) {
            Log.e("JsonCmdParser", "not a command: " + message, e);
            return null;
        }
    }
}
