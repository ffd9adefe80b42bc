/*
 * Answers two update requests, chosen by request code. 31001 asks the server whether a build newer
 * than the given version_code exists, and 31000 fetches version numbers and stores them in
 * preferences. Both send a GET through the dispatcher and parse the body only when the result code
 * is 10000. Parsed update answers go to listeners under 1001 with result code 51000. A failed
 * request is passed on with its own result code.
 */
package com.calnefen.controler.screen;

import android.content.SharedPreferences;

import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.framework.BaseController;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.rklogger.core.Log;

import org.json.JSONObject;

public class UpdateChecker extends BaseController{

	@Override
	public void onSuccess(DataBridge data) {
		// Other request codes are ignored.
		switch(data.getRequestCode()){
			case 31000:
				syncVersion(data);
				break;
			case 31001:
				checkUpdate(data);
				break;
		}
	}

	@Override
	public void onFinish(DataBridge result) {
		
	}

	private void checkUpdate(DataBridge data) {

		// Defaults to 5 when the caller supplied no version. With 5 and a server versionCode of 7
		// the answer carries has_new true; with 5 against 5 it carries false.
		int curVersion = data.getIntExtra("version_code", 5);
        String url = System.getProperty("calnefen.checkLatestVersionUrl", "http://updates.example:8080/app/apk/checkLatestVersion")+"?versionCode="+curVersion+"&appId=1001";
		try {
			DataBridge response = dispatcher.requestGet(url, data);
			if (response.getResultCode() == 10000) {
				String body = response.getContent();

				JSONObject json = new JSONObject(body);
				Log.i("checkUpdate json data:", json.toString());

				int errorCode = Integer.valueOf(json.getString("returnCode"));
				if(errorCode != 0){
					String errorMsg = json.getString("errorMessage");
					Log.e("checkUpdate", "errorCode is = "+errorCode);
					Log.e("checkUpdate", "errorMsg is = "+errorMsg);
					response.putExtra("has_new", false);
					response.setResultCode(51000);
					dispatcher.dispatch(1001, response);
				}else{
					String apkInfo = null;
					JSONObject data1 = json.getJSONObject("data");
					int newVersion = data1.getInt("versionCode");
					if(newVersion > curVersion){
						// The release notes come in two languages; the Chinese text is used only
						// when NetworkUtils.isChinese() returns true.
						if(NetworkUtils.isChinese()){
							apkInfo = data1.getString("apkInfo");
						}else{
							apkInfo = data1.getString("apkInfoEn");
						}
						String downUrl = data1.getString("filePath");
						response.putExtra("update_info", apkInfo);
						response.putExtra("download_url", downUrl);
						response.putExtra("has_new", true);
						// The newer code goes to the dispatcher as well as to the listeners.
						dispatcher.setNewVersionCode(newVersion);
						response.setResultCode(51000);
						dispatcher.dispatch(1001, response);
					}else{
						response.putExtra("has_new", false);
						response.setResultCode(51000);
						dispatcher.dispatch(1001, response);
					}
				}
			}else{
				dispatcher.dispatch(1001, response);
			}
		} catch(Exception e) {
			// A JSON or network error is only logged here; nothing is sent to 1001, so a waiting
			// listener gets no answer.
			Log.e("update", e.getMessage());
		}	
	}
	

	private void syncVersion(DataBridge data) {
		try {
			DataBridge response = dispatcher.requestGet(System.getProperty("calnefen.versionMatchUrl", "https://updates.example:8443/app/appApk/versionMatch?appId=1001"), data);
			if (response.getResultCode() == 10000) {
				String body = response.getContent();
				
				JSONObject json = null;
				try {
					json = new JSONObject(body);
					Log.i("checkUpdate json data:", json.toString());

					int errorCode = Integer.valueOf(json.getString("returnCode"));
					if(errorCode != 0){
						String errorMsg = json.getString("errorMessage");
						Log.e("getVersion", "errorCode is = "+errorCode);
						Log.e("getVersion", "errorMsg is = "+errorMsg);
					}else{
						JSONObject data1 = json.getJSONObject("data");
						int appId = Integer.valueOf(data1.getString("appId"));
						int laVc = Integer.valueOf(data1.getString("versionCode"));
						int lsVc = Integer.valueOf(data1.getString("serverVersionCode"));
						// Values are stored only for appId 1001, the id this app sends in its
						// query.
						if(appId == 1001){
							SharedPreferences.Editor editor = dispatcher.getPreferences().edit();
							editor.putInt("l_a_v_c", laVc);
							editor.putInt("l_s_v_c", lsVc);
							editor.apply();
							Log.i("getVersion", json != null ? json.toString():"null");
						}
					}
				} catch (Exception e) {
					Log.e("UpdateServlet", e.getMessage());
				}
			}else{
				// Only a failed request reaches listeners; a successful sync just updates
				// preferences.
				dispatcher.dispatch(1001, response);
			}
		} catch(Exception e) {
			Log.e("update", e.getMessage());
		}	
	}

}
