/*
 * Base listener for update answers under request code 1001. onEvent turns a 51000 result into a
 * call to onUpdateResult and a -10000 result into a call to onUpdateFailed. Subclasses override
 * these hooks; by default the result hook does nothing and the failure hook shows a toast.
 */
package com.calnefen.controler.screen;

import android.widget.Toast;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.ResultListener;
import com.calnefen.controler.widget.ToastHelper;

public class UpdateResultListener implements ResultListener{
	
    /**
     * Does nothing by default, so a listener that only cares about failures need not override it.
     */
    protected void onUpdateResult(boolean hasNew, String info, String url, boolean needUserCheck) {}

    /**
     * The check request itself failed (no answer, or not HTTP 200): says so.
     */
    protected void onUpdateFailed(int resultCode) {
        ToastHelper.createToastWithResId(ControlerApplication.instance, R.string.request_failed,
                Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onEvent(DataBridge bridge) {
        switch (bridge.getResultCode()) {
            // -10000 is a failed request; other result codes are ignored.
            case 51000:
            	boolean hasNew = bridge.getBooleanExtra("has_new", false); 
            	String versionInfo = bridge.getStringExtra("update_info");
            	String url = bridge.getStringExtra("download_url");
            	boolean needCheck = bridge.getBooleanExtra("need_user_check", false);
            	onUpdateResult(hasNew, versionInfo, url, needCheck);
                break;
            case -10000:
                onUpdateFailed(bridge.getResultCode());
                break;
            default:
                break;
        }
    }
    
    @Override
    public int getRequestCode() {
        // Matches the code that UpdateChecker dispatches to, so this listener receives its
        // answers.
        return 1001;
    }

}
