package com.calnefen.controler.screen;

import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.ResultListener;

/**
 * Turns result code 51000 events into onUpdateResult calls. Subclasses override onUpdateResult;
 * the default does nothing.
 */
public class UpdateResultListener implements ResultListener{
	
    protected void onUpdateResult(boolean hasNew, String info, String url, boolean needUserCheck) {}
    
    @Override
    public void onEvent(DataBridge bridge) {
        switch (bridge.getResultCode()) {
            // Other result codes, including responses that carry no result code, are ignored.
            case 51000:
            	boolean newVersion = bridge.getBooleanExtra("has_new", false); 
            	String versionInfo = bridge.getStringExtra("update_info");
            	String url = bridge.getStringExtra("download_url");
            	boolean needCheck = bridge.getBooleanExtra("need_user_check", false);
            	onUpdateResult(newVersion, versionInfo, url, needCheck);
                break;
            default:
                break;
        }
    }
    
    @Override
    public int getRequestCode() {
        return 1001;
    }

}
