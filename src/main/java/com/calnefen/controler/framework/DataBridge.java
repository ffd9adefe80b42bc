/*
 * An Intent used as a typed bag of results. Each setter and getter pair stores one extra under a
 * fixed key. Missing values read back as -1 for the request code and id, -1000 for the result and
 * busy codes, and null for strings and bytes.
 */
package com.calnefen.controler.framework;

import android.content.Intent;

public class DataBridge extends Intent {
    public void setRequestCode(int reqCode) {
        putExtra("req_code", reqCode);
    }

    public int getRequestCode() {
        return getIntExtra("req_code", -1);
    }

    public void setRequestId(int requestId) {
        putExtra("req_call_code", requestId);
    }

    public int getRequestId() {
        return getIntExtra("req_call_code", -1);
    }

    public void setContent(String res) {
        putExtra("plain_result", res);
    }

    public String getContent() {
        return getStringExtra("plain_result");
    }

    public void setResultCode(int resultCode) {
        putExtra("req_result_code", resultCode);
    }

    public int getResultCode() {
        // The default of -1000 separates an unset result from the 10000 and -10000 that Dispatcher
        // writes.
        return getIntExtra("req_result_code", -1000);
    }

    public void setToken(String token) {
        putExtra("k_token", token);
    }

    public String getToken() {
        return getStringExtra("k_token");
    }

    public void setBuzyResultCode(int resultCode) {
        putExtra("req_buzy_result_code", resultCode);
    }

    public int getBuzyResultCode() {
        return getIntExtra("req_buzy_result_code", -1000);
    }

    public void setByteArg(byte[] byteData) {
        putExtra("byte_arg_1", byteData);
    }

    public byte[] getByteArg() {
        return getByteArrayExtra("byte_arg_1");
    }
}
