package com.calnefen.controler.framework;

import android.content.Intent;

public class DataBridge extends Intent {
    public void setReqCode(int reqCode) {
        putExtra("req_code", reqCode);
    }

    public int getReqCode() {
        return getIntExtra("req_code", -1);
    }

    public void setReqCallCode(int reqCode) {
        putExtra("req_call_code", reqCode);
    }

    public int getReqCallCode() {
        return getIntExtra("req_call_code", -1);
    }

    public void setPlainResult(String res) {
        putExtra("plain_result", res);
    }

    public String getPlainResult() {
        return getStringExtra("plain_result");
    }

    public void setResultCode(int reqCode) {
        putExtra("req_result_code", reqCode);
    }

    public int getResultCode() {
        return getIntExtra("req_result_code", -1000);
    }

    public void setToken(String token) {
        putExtra("k_token", token);
    }

    public String getToken() {
        return getStringExtra("k_token");
    }

    public void setBuzyResultCode(int reqCode) {
        putExtra("req_buzy_result_code", reqCode);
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

    public void setRequestCode(int requestCode) {
        setReqCode(requestCode);
    }

    public int getRequestCode() {
        return getReqCode();
    }

    public void setRequestId(int requestId) {
        setReqCallCode(requestId);
    }

    public String getContent() {
        return getPlainResult();
    }
}
