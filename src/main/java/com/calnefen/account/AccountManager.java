/*
 * Keeps the signed-in user in memory and in the dispatcher's SharedPreferences, and sends account
 * requests to AccountServlet. Each request method builds a new DataBridge, sets a numeric request
 * id and puts its arguments under positional keys ("str_arg_1", "int_arg_1", and so on) before
 * calling dispatcher.routeTo. None of them returns a value. The constructor restores the stored
 * user, setUser and saveUserInfo write it out, and clearUser and requestLogout drop it.
 * showKickDialog posts a dialog to the main thread whose only button returns to MainActivity and
 * logs out.
 */
package com.calnefen.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.MainActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.framework.BaseModule;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.model.PortraitDetail;
import com.calnefen.model.UserInfo;

/**
 * 用户账户相关操作模块
 */
public class AccountManager extends BaseModule {

    /**
     * In-memory copy of the signed-in user. It is non-null after construction because restoreUser
     * creates it, but null after clearUser, while uploadPortrait, applyPortrait and
     * showKickDialog's button read its fields.
     */
    private UserInfo user;
    public AccountManager(Dispatcher dispatcher) {
        super(dispatcher);
        // With no saved account, every string field comes back null and userId is 0.
        restoreUser();
    }

    /**
     * 登录请求
     * @param user 用户名
     * @param password 密码
     */
    public void requestLogin(String user, String password) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30000);// 指定请求ID
        // Arguments are positional: the username goes in str_arg_1 and the password in str_arg_2.
        bridge.putExtra("str_arg_1", user);
        bridge.putExtra("str_arg_2", password);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 注销请求
     */
    public void requestLogout(){
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30004);// 指定请求ID
        dispatcher.routeTo(AccountServlet.class, bridge);

        // The local user and stored account are cleared right after the logout request is routed,
        // without waiting for any result.
        clearUser();
    }

    /**
     * 注册请求
     * @param phoneNum 手机号码
     * @param pwd 密码
     * @param authCode 验证码
     */
    public void requestRegister(String phoneNum, String pwd, String authCode) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30001);// 指定请求ID
        bridge.putExtra("str_arg_1", phoneNum);
        bridge.putExtra("str_arg_2", pwd);
        bridge.putExtra("str_arg_3", authCode);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 邮箱注册请求
     * @param email 邮箱
     * @param pwd 密码
     */
    public void requestEmailRegister(String email, String pwd) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30002);// 指定请求ID
        bridge.putExtra("str_arg_1", email);
        bridge.putExtra("str_arg_2", pwd);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 重置密码请求
     * @param account 用户账号（手机号/邮箱）
     * @param password 密码
     * @param code 验证码
     * @param type 账号类型
     */
    public void requestPasswordReset(String account, String password, String code, int type) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30009);// 指定请求ID
        bridge.putExtra("str_arg_1", account);
        bridge.putExtra("str_arg_2", password);
        bridge.putExtra("str_arg_3", code);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 检测账号是否可用
     * @param account  用户账号（手机号/邮箱）
     * @param type  账号类型：0 手机号，1 邮箱
     */
    public void checkAccount(String account, int type) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30007);// 指定请求ID
        bridge.putExtra("int_arg_1", type);
        bridge.putExtra("str_arg_1", account);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 获取验证码
     * @param account 用户账号（手机号/邮箱）
     * @param type 验证类型
     * @param subType 子类型
     */
    public void requestCheckCode( String account, int type, int subType) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30003);// 指定请求ID
        bridge.putExtra("str_arg_1", account);
        bridge.putExtra("int_arg_1", type);
        // int_arg_2 carries the subtype, the same key AccountCallback reads back for event 50005.
        bridge.putExtra("int_arg_2", subType);// 子类型
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 验证码检验
     * @param code 收到的验证码
     * @param account 用户账号（手机号/邮箱）
     * @param type 请求类型
     * @param subType 子类型
     */
    public void  verifyCode(String code, String account, int type, int subType) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30006);// 指定请求ID
        bridge.putExtra("str_arg_1", account);
        // The account goes in str_arg_1 and the code in str_arg_2, the reverse of the parameter
        // order.
        bridge.putExtra("str_arg_2", code);
        bridge.putExtra("int_arg_1", type);
        bridge.putExtra("int_arg_2", subType);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 更新用户信息（用户昵称，用户性别）
     * @param user 用户信息实体对象
     */
    public void updateUserInfo(UserInfo user) {
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30008);// 指定请求ID
        // userId is a long sent as text; for example, 42 becomes "42".
        bridge.putExtra("str_arg_1", String.valueOf(user.userId));
        bridge.putExtra("str_arg_2", user.nickName);
        bridge.putExtra("str_arg_3", user.sex);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 头像上传
     * @param filePath 头像文件路径
     */
    public void uploadPortrait(String filePath){
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30010);// 指定请求ID
        // Reads the stored user's id, so user must be non-null, meaning not after clearUser unless
        // setUser or restoreUser ran since.
        bridge.putExtra("str_arg_1", String.valueOf(user.userId));
        bridge.putExtra("str_arg_2", filePath);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    public void setUser(UserInfo user) {
        // The same object is kept, not a copy, so later changes by the caller show here but reach
        // preferences only on the next saveUserInfo.
        this.user = user;
        // 持久化存储账号相关信息
        saveUserInfo(this.user);
    }

    /**
     * 获取绑定信息
     * @param account 手机号或邮箱
     * @param type 账号类型：0 手机号，1 邮箱
     */
    public void checkBinding(String account,int type){
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30011);// 指定请求ID
        bridge.putExtra("str_arg_1", account);
        bridge.putExtra("int_arg_1", type);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    public void bindAccount(String account, String code, int type){
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30012);// 指定请求ID
        bridge.putExtra("str_arg_1", account);
        bridge.putExtra("str_arg_2", code);   // 验证码
        bridge.putExtra("int_arg_1", type);
        dispatcher.routeTo(AccountServlet.class, bridge);
    }

    /**
     * 反馈
     * @param content 反馈内容
     */
    public void sendFeedback(String content){
        DataBridge bridge = new DataBridge();
        bridge.setRequestId(30013);// 指定请求ID
        bridge.putExtra("str_arg_1", content);
        dispatcher.routeTo(AccountServlet.class, bridge);

    }

    public void requestSplashImage(){
        DataBridge dataBridge = new DataBridge();
        // Carries no extras, only the request id.
        dataBridge.setRequestId(30014);
        dispatcher.routeTo(AccountServlet.class, dataBridge);
    }

    /**
     * 更新头像信息
     * @param detail 头像信息
     */
    public void applyPortrait(PortraitDetail detail) {
        // A null detail leaves the user unchanged; otherwise user must be non-null.
        if (detail != null) {
            this.user.portraitPhotoMax = detail.maxPortraitPath;
            this.user.portraitPhotoMin = detail.minPortraitPath;
            // headUrl follows the small image, not the large one. These changes stay in memory
            // until saveUserInfo runs.
            this.user.headUrl = this.user.portraitPhotoMin;
        }
    }

    public UserInfo getUser() {
        // Returns null after clearUser until setUser or restoreUser runs.
        return user;
    }

    /**
     * Writes nine values under the same keys as saveUserInfo. It has no parameters for sp_head_min
     * and sp_head_max, so those keep their stored values.
     */
    public void saveAccount(String pwd, String nickname, String sex, String mobilePhone, String fullMobilePhone, String email, String userId, String headUrl, String token) {
        SharedPreferences sharedPreferences = dispatcher.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("sp_pwd", pwd);
        editor.putString("sp_nickname", nickname);
        editor.putString("sp_gender", sex);
        editor.putString("sp_phone", mobilePhone);
        editor.putString("sp_full_phone", fullMobilePhone);
        editor.putString("sp_email", email);
        editor.putString("sp_userId", userId);
        editor.putString("sp_head", headUrl);
        editor.putString("sp_token", token);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following restoreUser already sees these values.
        editor.apply();
    }

    /**
     * 保存登录用户信息到本地
     * @param user 用户信息对象
     */
    public void saveUserInfo (UserInfo user) {
        // Requires a non-null user. It writes every key restoreUser reads.
        SharedPreferences sharedPreferences = dispatcher.getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("sp_pwd", user.password);
        editor.putString("sp_nickname", user.nickName);
        editor.putString("sp_gender", user.sex);
        editor.putString("sp_phone", user.mobilePhone);
        editor.putString("sp_full_phone", user.fullMobilePhone);
        editor.putString("sp_email", user.email);
        // Stored as text; restoreUser parses it back with Long.valueOf.
        editor.putString("sp_userId", String.valueOf(user.userId));
        editor.putString("sp_head", user.headUrl);
        editor.putString("sp_head_min", user.portraitPhotoMin);
        editor.putString("sp_head_max", user.portraitPhotoMax);
        editor.putString("sp_token", user.token);
        editor.apply();
    }

    /**
     * 清除登录信息
     */
    public void clearUser() {
        user = null;
        // Passing null to putString removes the key, so restoreUser afterwards gets its defaults:
        // null strings and userId 0.
        saveAccount(null, null, null, null, null, null,null, null, null);
    }

    /**
     * 恢复登录者的信息到内存
     */
    public void restoreUser() {
        SharedPreferences sharedPreferences = dispatcher.getPreferences();
        // An existing object is updated in place, so references obtained earlier from getUser see
        // the restored values.
        if (user == null) {
            user = new UserInfo();
        }
        user.password = sharedPreferences.getString("sp_pwd", null);
        user.nickName = sharedPreferences.getString("sp_nickname", null);
        user.sex = sharedPreferences.getString("sp_gender", null);
        user.mobilePhone = sharedPreferences.getString("sp_phone", null);
        user.email = sharedPreferences.getString("sp_email", null);
        // A missing key gives "0", so userId is 0; a non-numeric stored value would throw
        // NumberFormatException.
        user.userId = Long.valueOf(sharedPreferences.getString("sp_userId", "0"));
        user.headUrl = sharedPreferences.getString("sp_head", null);
        user.token = sharedPreferences.getString("sp_token", null);
        user.portraitPhotoMin = sharedPreferences.getString("sp_head_min", null);
        user.portraitPhotoMax = sharedPreferences.getString("sp_head_max", null);
        user.fullMobilePhone = sharedPreferences.getString("sp_full_phone", null);
    }

    /**
     * 显示被踢
     */
    public boolean showKickDialog() {
        // Captured as final so the posted Runnable and the click listener use the activity that
        // was current at this call.
        final Context context = ControlerApplication.currentActivity;
        if (context != null && user != null) {
            // Posted to the main handler, so the dialog is built on the UI thread whatever thread
            // calls this. Returning true only means the post was queued, not that the dialog is
            // showing.
            ControlerApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CustomDialog.Builder builder =    new CustomDialog.Builder(context);
                    builder.setSingleButtonMode(true)
                            .setMessage(R.string.show_kick_dialog)
                            .setSingleButton(R.string.camera_gallery_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, MainActivity.class);
                            // With CLEAR_TOP, if MainActivity is already in the task, the
                            // activities above it are finished.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Prefills userName with mobilePhone if NetworkUtils.isPhoneNumber
                            // accepts it, else with a non-empty email, else adds no extra. user is
                            // read at click time, not when the dialog was posted.
                            if (NetworkUtils.isPhoneNumber(user.mobilePhone)){
                                intent.putExtra("userName",user.mobilePhone);
                            }else if(!TextUtils.isEmpty(user.email)){
                                intent.putExtra("userName",user.email);
                            }
                            context.startActivity(intent);
                            // Logout runs after MainActivity is started, so the prefill above
                            // still reads the user fields.
                            dispatcher.logout();
                        }
                    });
                    CustomDialog customDialog = builder.create();
                    // Not cancelable, so back presses do not close it; only the button does.
                    customDialog.setCancelable(false);
                    customDialog.show();
                }
            });
            return true;
        } else {
            // No dialog is posted when there is no current activity or no user.
            return false;
        }
    }
}
