/*
 * Builds a WifiDeviceInfo from a UDP discovery reply. The payload is read as a JSON object with a
 * "msgContents" object inside it. The host is taken from the packet's source address, not from the
 * JSON. Any JSON error is logged and gives null.
 */
package com.calnefen.controler.remote.device;

import com.calnefen.rklogger.core.Log;

import java.net.DatagramPacket;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiDeviceInfo extends DeviceInfo {
    public static WifiDeviceInfo fromPacket(DatagramPacket d) {
        if (d == null) return null;

        byte[] pkgData = d.getData();
        if (pkgData == null) return null;
        // getData returns the whole receive buffer, so only the first getLength bytes are copied.
        // For example, a 200-byte reply in a 1024-byte buffer decodes 200 bytes, with no trailing
        // zeros.
        byte[] data = new byte[d.getLength()];
        System.arraycopy(pkgData, 0, data, 0, d.getLength());
        // Decoded with the platform default charset.
        String stream = new String(data);
        Log.d("WifiDeviceInfo", "json:" + stream);
        WifiDeviceInfo devInfo = null;

        try {
            JSONObject brocastJson = new JSONObject(stream);
            JSONObject jsonObject = brocastJson.getJSONObject("msgContents");

            // port and deviceName are required, and a missing one throws into the catch below. The
            // two version codes default to -1, and transport and dataPort default to 0.
            int port = jsonObject.getInt("port");
            String deviceName = jsonObject.getString("deviceName");
            int reqAndroidVersionCode = jsonObject.optInt("reqAndroidVersionCode", -1);
            int calnefenServerVersionCode = jsonObject.optInt("calnefenServerVersionCode", -1);
            int transport = jsonObject.optInt("transport");
            devInfo = new WifiDeviceInfo();
            devInfo.name = deviceName;
            devInfo.host = d.getAddress().getHostAddress();
            devInfo.calnefenServerVersionCode = calnefenServerVersionCode;
            devInfo.port = port;
            devInfo.dataPort = jsonObject.optInt("dataPort");
            devInfo.reqAndroidVersionCode = reqAndroidVersionCode;
            devInfo.transportVersion = transport;

        } catch (JSONException e) {
            Log.e("WifiDeviceInfo", "wifi info data json building fail", e);
            return null;
        }

        return devInfo;
    }
}
