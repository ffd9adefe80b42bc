/*
 * Checks for and installs app updates. checkForUpdate limits checks to one a week unless forced,
 * registers CheckResultBridge and routes request 31001 to UpdateChecker. The bridge then either
 * asks the user in a dialog or starts a silent download. downloadApk writes the package to
 * downloadDir on a new thread and reports through updateHandler, which on success calls
 * installApk. installApk checks the package name and signatures before launching the installer and
 * exiting. checkInProgress and updateDialog keep a second check from starting.
 */
package com.calnefen.controler.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.framework.BaseModule;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.rklogger.core.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateManager extends BaseModule implements DiscoveryListener {

	private static String TAG = "VersionControlManager";
	
	private String versionName;
	private int versionCode;
	
	CustomDialog updateDialog;
	
	private static boolean pendingInstall = false;
	
	private LoadingDialog progressDialog;
	
	private boolean checkPending;

	/**
	 * Static, so it is shared by every UpdateManager. It is set when a check goes out and cleared
	 * by the bridge or by a download failure.
	 */
	private static boolean checkInProgress = false;
	
	private static String downloadDir = null;

    /**
     * Public, and raised while a download runs; updateHandler lowers it again after success or
     * failure.
     */
    public static boolean isDownloading = false;
	
	private HashMap<String, Boolean> pendingFlags = new HashMap<>(8);

    AtomicBoolean downloadStarted = new AtomicBoolean(false);

	private CheckResultBridge resultBridge = new CheckResultBridge();

	/**
	 * A failure in either step lands in the catch. downloadDir falls back only if it is still
	 * null; since it is static, an earlier instance may already have set it.
	 */
	public UpdateManager(Dispatcher dispatcher) {
		super(dispatcher);
		try {
			loadVersionInfo();
			downloadDir = ControlerApplication.instance.getExternalCacheDir().getAbsolutePath();
		} catch (Exception e) {
			Log.e("Update manager", "can't find that path", e);
			if(downloadDir == null){
				downloadDir = "/mnt/scdard/Remote/";
			}
		}
	}

	/**
	 * Reads this app's own package info; any failure leaves fixed fallback values, with
	 * versionCode 5.
	 */
	private void loadVersionInfo(){
		Context ctx = ControlerApplication.instance;
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0) ; 
			versionName = info.versionName;
			versionCode = info.versionCode;
		}catch(Exception e){
			Log.e("update", e.getMessage());
			versionName = "1.4.0`";
			versionCode = 5;
		}
	}
	
	public void checkForUpdate(boolean needUserCheck, boolean force) {
        // force skips the in-progress and connectivity guards and the weekly limit below, but an
        // open update dialog still blocks it.
        if (!force && (checkInProgress || NetworkUtils.isNetworkConnected(ControlerApplication.instance) == false)) {
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        checkPending = false;

        if (!force) {
            //检查缓存的时间戳，避免频繁检查
            SharedPreferences prefs = dispatcher.getPreferences();
            // One week in milliseconds, 604,800,000, which still fits in an int before widening to
            // long.
            long period = 1000 * 60 * 60 * 24 * 7;
            long lastTime = prefs.getLong("last_check_time", 0);
            long newTime = System.currentTimeMillis();
            // On a first run lastTime is 0, so delta is the whole clock value and the check
            // proceeds. A check three days later gives a delta of 259,200,000, below the period,
            // so it returns without touching the timestamp.
            long delta = newTime - lastTime;
            if (delta < period) {
                return;
            } else {
                // The time is recorded before the request goes out, so a check that later fails
                // still counts toward the week.
                prefs.edit().putLong("last_check_time", newTime).apply();
            }
        }

		// Only a check that goes out is in progress; a skipped weekly check leaves the flag alone.
		checkInProgress = true;
		// Registered before the request is routed, so the 1001 answer cannot arrive without a
		// listener.
		dispatcher.addListener(resultBridge);

		DataBridge data = new DataBridge();
		data.putExtra("version_code", versionCode);
		data.putExtra("need_user_check", needUserCheck);
        data.setRequestCode(31001);
		dispatcher.routeTo(UpdateChecker.class, data);
	}
	public void checkForUpdate(boolean needUserCheck) {
        checkForUpdate(needUserCheck, false);
	}

	@Override
	public void onEvent(int event, Object arg1) {
	}

	/**
	 * Replaces both hooks of UpdateResultListener; because onUpdateFailed is replaced, a failed
	 * check shows no toast here.
	 */
	class CheckResultBridge extends UpdateResultListener{
		@Override
		protected void onUpdateResult(boolean hasNew, String info, String url, boolean needUserCheck) {
			// Each answer unregisters the bridge, so the next checkForUpdate can add it again
			// without a duplicate.
			dispatcher.removeListener(resultBridge);
			// The answer ends the check; a download failure resets the flag again.
			checkInProgress = false;
			// With no current activity a new version is dropped silently. needUserCheck chooses
			// between asking first and downloading at once behind a progress dialog that cannot be
			// cancelled.
			if(hasNew && ControlerApplication.currentActivity != null){
				if(needUserCheck){
					showUpdateDialog(ControlerApplication.currentActivity, info, url);
				}else{
					showProgressDialog();
					downloadApk(url);
				}
			}
		}

		@Override
		protected void onUpdateFailed(int resultCode) {
			// The weekly check fails quietly; the next one is a week later.
			dispatcher.removeListener(resultBridge);
			checkInProgress = false;
		}
	}

	/**
	 * Kept in updateDialog, which checkForUpdate tests so that no new check starts while this
	 * dialog is on screen.
	 */
	private void showUpdateDialog(final Context context, String info, final String apkUrl) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.update_notice);
		builder.setMessage(info).setGravity(Gravity.LEFT);
		builder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				updateDialog.dismiss();
				downloadApk(apkUrl);
				ToastHelper.createToastWithResId(context, R.string.downloading_on_background, Toast.LENGTH_LONG).show();
			}
        });
		builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				updateDialog.dismiss();
			}
		});
		updateDialog = builder.create();
		updateDialog.show();
	}

	private void showProgressDialog() {
		if(ControlerApplication.currentActivity != null){
			progressDialog = new LoadingDialog(ControlerApplication.currentActivity);
			progressDialog.setMessage(ControlerApplication.currentActivity.getResources().getString(R.string.updating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * new Handler() binds to the looper of the thread that builds the manager, so messages from
	 * the download thread are handled there: 1 means any failure, 2 a finished download.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Failure clears both flags, so a later check or download can start.
					checkInProgress = false;
					isDownloading = false;
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					ToastHelper.createToastWithResId(ControlerApplication.instance,
							R.string.update_failed, Toast.LENGTH_LONG).show();
					break;

				case 2:
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					isDownloading = false;
					installApk();
					break;
			}
		}
	};

	public void downloadApk(String apkUrl) {
        dispatcher.getStreamCall(apkUrl, new Callback<ResponseBody>()
        {
			@Override
			public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response)
			{
				// The copy runs on Schedulers.newThread. subscribe() is called with no observer,
				// so the user hears of a failure only through updateHandler message 1.
				Observable.create( new Observable.OnSubscribe<Void>(){
					@Override
					public void call(Subscriber<? super Void> s)
					{
						download(s);
					}
					private void download(Subscriber<? super Void> s){
						isDownloading = true;
						InputStream is = null;
						FileOutputStream fileOutputStream = null;
						try
						{
							is = response.body().byteStream();
							File file = new File(downloadDir, "updateapk.apk");
							if (file.exists())
							{
								file.delete();
							}
							file.createNewFile();

							fileOutputStream = new FileOutputStream(file);

							byte[] buffer = new byte[8 * 1024];
							int len = 0;
							while ((len = is.read(buffer)) > 0){
								fileOutputStream.write(buffer, 0, len);
							}
							updateHandler.sendEmptyMessage(2);
							fileOutputStream.close();
							is.close();
						}
						catch(MalformedURLException e){
							Log.e("Update manager", "download package fail:url is wrong", e);
							updateHandler.sendMessage(updateHandler.obtainMessage(1, e.getMessage()));
						}catch (IOException | RuntimeException e)
						{
							// A refused download (not HTTP 200) has no body, so it lands here too.
							Log.e("Update manager", "download package fail:can't handle data", e);
							updateHandler.sendMessage(updateHandler.obtainMessage(1, e.getMessage()));
						}finally {
							try
							{
								if(fileOutputStream != null){
									fileOutputStream.close();
								}
								if(is != null){
									is.close();
								}
							} catch (IOException e)
							{
								Log.e("Update manager", "download package exception:can't close", e);
							}
						}
					}

				}).subscribeOn(Schedulers.newThread()).subscribe();
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				updateHandler.sendMessage(updateHandler.obtainMessage(1, t.getMessage()));
			}
		});
	}

	/**
	 * On a signature mismatch the file is deleted and message 1 takes the normal failure path, so
	 * the user sees the update-failed toast.
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(downloadDir, "updateapk.apk");
		if (!isSignedLikeThisApp(file)) {
			Log.e("Update manager", "downloaded package does not match the installed app");
			file.delete();
			updateHandler.sendEmptyMessage(1);
			return;
		}
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Starting from the current activity needs no extra flag; starting from the application
		// context, Android requires FLAG_ACTIVITY_NEW_TASK.
		if(ControlerApplication.currentActivity != null){
			ControlerApplication.currentActivity.startActivity(intent);
		}else{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ControlerApplication.instance.startActivity(intent);
		}
		ControlerApplication.instance.exitApp();
	}

	/**
	 * Returns true only when the archive parses, has this app's package name, carries at least one
	 * signature and its signature array equals the installed one element by element and in order.
	 * Any exception gives false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			Context ctx = ControlerApplication.instance;
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			Log.e("Update manager", "can't read package signatures", e);
			return false;
		}
	}


}
