package com.calnefen.controler.remote.command;

import com.calnefen.controler.framework.DataBridge;
import com.calnefen.rklogger.core.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Builds every message the phone sends, each one a JSON object in UTF-8:
 * {"type": int, "resultCode": int (replies only), "msgContents": {...}}.
 * <p>
 * UDP (port 5050 discovery, then the device's control port):
 * 10000 discovery broadcast; the device answers with msgContents
 * {port, dataPort, deviceName, calnefenServerVersionCode, reqAndroidVersionCode, transport};
 * 10002 heartbeat, answered by the device with type 10002;
 * 10001 the phone's answer to a mode change the device pushed, {"value": mode};
 * 3000 input, {"mode": 0 key | 1 text | 2 touchpad | 3 mouse, "value": key code, text or
 * [dx, dy, vx, vy, action]};
 * 3001 screenshot to be pushed to the phone's port {"value"}, 3002 touchpad mode, 3003 direction
 * mode, {"value": -1}.
 * <p>
 * TCP 5060 (FileTransportClient adds "seq"): 1000 storage list, 1001 files of {"storageName"},
 * 1002 thumbnails of {"paths", "storageName"}, 1004 player state, 2010 play state of a file
 * {"path", "md5", "progress"}, 2012 volume {"value"}, 2013 file operation {"value": 1 rename,
 * 2 delete, "path", "newName"}, 2014 play {"value": 1 play, 0 pause, "path"}, 2015 play mode
 * {"value"}.
 */
public class JsonCmdBuilder {
    private static final String TAG = "JsonCmdBuilder";
    private static final JsonCmdBuilder instance = new JsonCmdBuilder();

    public static JsonCmdBuilder getInstance() {
        return instance;
    }

    public byte[] buildBroadcast() {
        return message(10000, new JSONObject());
    }

    public byte[] buildActiveHeartBeat() {
        return message(10002, new JSONObject());
    }

    public byte[] buildHeartBeat(int mode) {
        return message(10001, value(mode));
    }

    /**
     * The reply FileTransportClient makes up for a request the device never answered.
     */
    public byte[] buildResultResponse(int type, int seq) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("seq", seq);
            json.put("resultCode", -10000);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
            return null;
        }
    }

    /**
     * value is an Integer key code, a String, or an int[] touch event.
     */
    public byte[] buildCommand(int mode, Object value) {
        try {
            JSONObject contents = new JSONObject();
            contents.put("mode", mode);
            if (value instanceof int[]) {
                JSONArray array = new JSONArray();
                for (int v : (int[]) value) {
                    array.put(v);
                }
                contents.put("value", array);
            } else {
                contents.put("value", value);
            }
            return message(3000, contents);
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
            return null;
        }
    }

    public byte[] buildTransportCommand(int type, Integer value) {
        return message(type, value(value));
    }

    public byte[] buildActionCommand(int type) {
        return message(type, new JSONObject());
    }

    public byte[] buildStorageQuery(int type, String storageName) {
        try {
            return message(type, new JSONObject().put("storageName", storageName));
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
            return null;
        }
    }

    public byte[] buildFileListCommand(int type, String[] paths, String storageName) {
        try {
            JSONArray array = new JSONArray();
            for (String path : paths) {
                array.put(path);
            }
            return message(type, new JSONObject().put("paths", array).put("storageName", storageName));
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
            return null;
        }
    }

    public byte[] buildPlayerCommand(int type, DataBridge data) {
        return message(type, contents(data, "str_arg_1", "path", null, null));
    }

    public byte[] buildFileCommand(int type, DataBridge data) {
        JSONObject contents = contents(data, "str_arg_1", "path", "str_arg_2", "md5");
        try {
            contents.put("progress", contents.remove("value"));
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
        }
        return message(type, contents);
    }

    public byte[] buildFileOperationCommand(int type, DataBridge data) {
        return message(type, contents(data, "str_arg_1", "path", "str_arg_2", "newName"));
    }

    /**
     * msgContents from a request: "int_arg_1" as "value" and up to two string extras under the
     * given names; extras the request lacks are left out.
     */
    private JSONObject contents(DataBridge data, String key1, String name1, String key2, String name2) {
        JSONObject contents = new JSONObject();
        try {
            if (data.hasExtra("int_arg_1")) {
                contents.put("value", data.getIntExtra("int_arg_1", -1));
            }
            if (key1 != null && data.hasExtra(key1)) {
                contents.put(name1, data.getStringExtra(key1));
            }
            if (key2 != null && data.hasExtra(key2)) {
                contents.put(name2, data.getStringExtra(key2));
            }
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
        }
        return contents;
    }

    private JSONObject value(Object value) {
        JSONObject contents = new JSONObject();
        try {
            contents.put("value", value);
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
        }
        return contents;
    }

    private byte[] message(int type, JSONObject contents) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("msgContents", contents);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log.e(TAG, "build fail", e);
            return null;
        }
    }
}
