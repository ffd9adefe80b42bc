/*
 * Static helpers for the controller app: checking and masking account text (email, mainland phone,
 * password), reading connection, Wi-Fi and local address state, region and device facts, and
 * setting up activity and dialog windows. Password encryption and cache file names share one
 * private MD5 routine that yields 32 lowercase hex digits. The toast, resolution and version
 * helpers read ControlerApplication.instance, so that must be set before they run. The methods
 * keep no state beyond the two compiled patterns.
 */
package com.calnefen.controler.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.R;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.rklogger.core.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 网络、账号格式与窗口相关的工具方法.
 */
public class NetworkUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /** 大陆手机号, 可带 +86 */
    private static final Pattern PHONE = Pattern.compile("^(\\+86)?1[3-9]\\d{9}$");

    /*********** 账号格式 ***********/

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isPhoneNumber(String text) {
        // Trims like isEmail: "+8613812345678" and "13812345678" match, while "12812345678" fails
        // on its second digit.
        return !TextUtils.isEmpty(text) && PHONE.matcher(text.trim()).matches();
    }

    /**
     * 密码为6到18位, 不含空白
     */
    public static boolean isPasswordValid(String pwd) {
        // Length is counted in UTF-16 chars; a whitespace character anywhere rejects the password,
        // so "abc 123" fails even though it has seven chars.
        return pwd != null && pwd.length() >= 6 && pwd.length() <= 18 && !pwd.matches(".*\\s.*");
    }

    /**
     * 密码以MD5摘要(小写十六进制)发给服务器
     */
    public static String encryptPassword(String pwd) {
        // Null passes through as null; the digest is taken over the UTF-8 bytes, so the same text
        // always gives the same 32-char string.
        return md5(pwd);
    }

    /**
     * 138****5678
     */
    public static String formatPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        // The country prefix is dropped before masking, so "+8613812345678" masks the same as
        // "13812345678".
        if (phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        // Under seven chars the first three and last four would overlap, so the number is shown
        // unmasked.
        if (phone.length() < 7) {
            return phone;
        }
        // Keeps the first three and last four chars: "13812345678" becomes "138****5678"; the
        // middle is always four stars, whatever its length.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * a***@example.com
     */
    public static String formatEmail(String email) {
        // With no '@' (index -1) or '@' first (index 0) there is nothing to mask, so the text
        // comes back as is and null becomes "".
        if (TextUtils.isEmpty(email) || email.indexOf('@') < 1) {
            return email == null ? "" : email;
        }
        int at = email.indexOf('@');
        return email.substring(0, 1) + "***" + email.substring(at);
    }

    /*********** 网络 ***********/

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when the active network is Wi-Fi, so a phone on mobile data returns false even
        // with Wi-Fi switched on.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 当前WiFi名称, 去掉系统加的引号; 未连接返回null
     */
    public static String getSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // The platform reports WifiManager.UNKNOWN_SSID when no name is known; it is mapped to
        // null like the absent cases.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        String ssid = info.getSSID();
        // The system wraps readable names in double quotes, which are stripped so "\"Home\""
        // becomes Home; a name without both quotes is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 本机第一个非回环的IPv4地址, 没有则返回null
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are walked in the order the platform lists them; the first
            // IPv4 address that is not loopback wins, and IPv6 addresses are skipped.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces gives null, the same as finding no address.
            return null;
        }
        return null;
    }

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Starting an activity from a non-activity context such as the application needs a new
        // task, otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showNetworkError() {
        Context context = ControlerApplication.instance;
        ToastHelper.createToastWithResId(context, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    public static void onRequestFailed() {
        Context context = ControlerApplication.instance;
        ToastHelper.createToastWithResId(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
    }

    /*********** 地区与设备 ***********/

    public static boolean isDomesticRegion() {
        // Decided by the default locale's country, not by SIM or network location.
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isChinese() {
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    /**
     * 屏幕分辨率, 如 1080x1920
     */
    public static String getScreenResolution() {
        DisplayMetrics dm = ControlerApplication.instance.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static int getVersionCode() {
        Context context = ControlerApplication.instance;
        try {
            // versionCode of this app's own package; -1 only when the package lookup throws.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Null when the service or the process list is unavailable or no running process has that
        // pid.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 缓存文件名: 键的MD5
     */
    public static String getCacheFileName(String key) {
        // Same digest as encryptPassword, so any key gives a fixed-length name of hex digits only;
        // a null key gives null.
        return md5(key);
    }

    /*********** 窗口 ***********/

    /**
     * 设置状态栏颜色; light为true时状态栏文字图标用深色
     */
    public static void setStatusBar(Activity activity, boolean light, int colorRes) {
        Window window = activity.getWindow();
        // The status bar color is only drawn while the window draws system bar backgrounds, so the
        // flag is set before the color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
        // The current visibility flags are read back and only the light-status-bar bit is changed,
        // keeping the other system UI flags.
        int flags = window.getDecorView().getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * 对话框宽度为屏幕宽度的85%
     */
    public static void adjustWindow(Window window, Context context) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // On a 1080-pixel-wide screen the width becomes 918; the height stays as the window had
        // it.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
        window.setAttributes(lp);
    }

    /**
     * 遥控界面保持屏幕常亮, 软键盘弹出时调整布局
     */
    public static void setupWindow(Window window, Context context) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 遥控界面在输入键盘与其他模式间切换时记一笔日志
     */
    public static void onKeyboardSwitched() {
        Log.d("NetworkUtils", "keyboard switched");
    }

    private static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and printed as two lowercase digits, so 16 digest
                // bytes give 32 chars; Locale.US keeps the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform, so a failure here is wrapped as
            // an unchecked exception rather than declared.
            throw new RuntimeException(e);
        }
    }
}
