/*
 * Sets up process-wide state when the app starts: a main-thread Handler that screens share, a
 * cross-process event bus, and, outside the ":web" process, the static instance, the activity
 * list, the analytics settings and a logging uncaught-exception handler. Screens register and
 * unregister activities through addActivity and removeActivity. exitApp finishes each registered
 * activity and then kills the process. In the ":web" process, instance and activities stay null.
 */
package com.calnefen.controler;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import com.analytics.core.Analytics;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.rklogger.core.Log;

import java.util.ArrayList;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ControlerApplication extends Application implements Thread.UncaughtExceptionHandler {

    public static boolean debuggable;

    /**
     * 用于在MainActivity退出。
     */
    private ArrayList<Activity> activities;

    public static ControlerApplication instance;

    /**
     * 公共使用handler对象
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Activity currentActivity = null;

    /**
     * The handler installed before this one; it ends the process after an uncaught exception.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void onCreate() {
        // Permits every thread-policy check, so disk or network work started on the main thread is
        // not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate();
        // The event bus is initialised in every process, including the web one, before the process
        // check.
        HermesEventBus.getDefault().init(this);

        // 仅在非web进程中初始化
        String processName = NetworkUtils.getProcessName(this, android.os.Process.myPid());
        // A null process name is treated as the main process.
        if (processName == null || !"com.calnefen.controler:web".equals(processName)) {
            instance = this;
            activities = new ArrayList<>();
            Analytics.setDebugMode(true);
            Analytics.setUploadEnabled(false);
            // Replaces the default handler; an uncaught exception is logged here and then handed to
            // the earlier handler, which ends the process.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    //************* 退出app ****************//

    /**
     * 在这个地方开始把已开活动放到队列中，以便统一管理
     */
    public void addActivity(Activity activity) {
        if (activity != null){
            activities.add(activity);
        }
    }

    /**
     * 移除退出的activity
     */
    public void removeActivity(Activity activity) {
        if (activity != null){
            activities.remove(activity);
        }
    }

    public void exitApp() {
        if (activities.size() > 0) {
            for (Activity activity : activities){
                if (!activity.isFinishing()){
                    activity.finish();
                }
            }
        }
        Analytics.onExit(this);
        // finish() only schedules each activity's closing, and the process is killed right after.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The tag carries the thread name and id, and the log is written before delegating because
        // the earlier handler ends the process.
        Log.e("uncaughtException:",thread.getName()+"-" + thread.getId(),ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
