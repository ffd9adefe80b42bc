/*
 * Turns each account result delivered as a DataBridge into a call on one of the typed hook
 * methods. The hooks are empty here, so a subclass overrides the ones it needs. onEvent switches
 * on the bridge's request code and treats result code 10000 as success and anything else as
 * failure. For some events it reads extras such as profile fields or a binding state before
 * calling the hook. The failure values passed to hooks are fixed (-1 or -10000), not the bridge's
 * own result code.
 */
package com.calnefen.account;

import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.ResultListener;

public class AccountCallback implements ResultListener {

    //================================ 登录 ===================================================

    /**
     * 登录成功，需要处理的逻辑
     */
    public void onLoginSuccess(){

    }

    /**
     * 登入失败，需要处理的逻辑
     */
    public void onLoginFailure(int code, String message){

    }
    //================================ 登录 ===================================================

    //================================ 注册 ===========================================

    /**
     * 验证码验证之后的回调事件，包括失败的回调，成功的回调
     * @param success 是否成功
     * @param reason 验证类型
     * @param type 子类型
     */
    public void onVerifyResult(boolean success, int reason, int type){

    }

    /**
     * 注销结果
     * @param code 0 成功，其它失败
     */
    public void onLogoutResult(int code, String message){

    }

    /**
     * 注册事件后返回
     * @param success 是否成功
     */
    public void onRegisterResult(boolean success) {

    }

    //================================ 注册 ===========================================

    /**
     * 邮箱注册结果的回调
     */
    public void onEmailRegisterResult(boolean success) {

    }

    /**
     * 查看账号信息接口
     * @param isUnique 是否不存在
     */
    public void onProfileResult(int code, boolean isUnique, String name, String nick, String icon){

    }

    /**
     * Called for request code 50006 with true only when the result code is 10000.
     */
    public void onCodeChecked(boolean success) {

    }

    /**
     * Called for request code 50009 with true only when the result code is 10000.
     */
    public void onPasswordResetResult(boolean success) {

    }

    /**
     * 检查绑定状态
     * @param bindingState 绑定状态，-10000 失败
     */
    public void onBindingChecked(int bindingState) {

    }

    /**
     * 修改绑定
     * @param state 0，成功，其它失败
     */
    public void onBindResult(int state) {

    }

    /**
     * 反馈
     * @param state 0， 成功， 其他失败
     */
    public void onFeedbackResult(int state) {

    }

    /**
     *
     * @param result 是否成功
     */
    public void onUserInfoUpdateResult(boolean result) {

    }

    /**
     *
     * @param success 成功标志位
     */
    public void onPortraitUploadResult(boolean success) {

    }

    @Override
    public void onEvent(DataBridge bridge) {
        // Request codes not listed here fall to default and trigger no hook.
        switch (bridge.getRequestCode()) {
            case 50000://登录
                if(bridge.getResultCode() == 10000){
                    onLoginSuccess();
                }else {
                    // The bridge's actual result code is not forwarded, so every failure arrives
                    // as -1 with the same fixed message.
                    onLoginFailure(-1, "login failed!!!");
                }
                break;
            case 50001:
                if(bridge.getResultCode() == 10000){
                    onRegisterResult(true);
                }else {
                    onRegisterResult(false);
                }
                break;
            case 50002:
                if(bridge.getResultCode() == 10000){
                    onEmailRegisterResult(true);
                }else{
                    onEmailRegisterResult(false);
                }
                break;
            case 50003:
                if (bridge.getResultCode() != 10000) {
                    // The mapping is inverted here: a non-10000 result becomes code 10000 and
                    // success becomes 0, which keeps onLogoutResult's rule that 0 means success.
                    onLogoutResult(10000, null);
                } else {
                    onLogoutResult(0, null);
                }
                break;

            case 50005:// 验证短信验证码返回事件
                int reason = bridge.getResultCode();
                // "int_arg_2" is the key under which AccountManager.requestCheckCode and
                // verifyCode put their subType; the value is -1 when the extra is absent.
                int type = bridge.getIntExtra("int_arg_2", -1);
                if (reason == 10000) {
                    // The extra goes into onVerifyResult's reason parameter and getBuzyResultCode
                    // into its type parameter; the success flag is the only thing taken from the
                    // result code.
                    onVerifyResult(true, type, bridge.getBuzyResultCode());
                } else {
                    onVerifyResult(false, type, bridge.getBuzyResultCode());
                }
                break;

            case 50006:
                if (bridge.getResultCode() == 10000) {
                    onCodeChecked(true);
                } else {
                    onCodeChecked(false);
                }
                break;
            case 50007:
                if (bridge.getResultCode() != 10000) {
                    // On failure the code is -1 and all three strings are null, so overrides must
                    // handle null names and icons.
                    onProfileResult(-1, false, null, null, null);
                } else {
                    String nick = bridge.getStringExtra("nick");
                    String name = bridge.getStringExtra("account");
                    String icon = bridge.getStringExtra("icon");
                    // isExist defaults to false, so a success without that extra reports isUnique
                    // true, while isExist true reports false.
                    boolean isUnique = !bridge.getBooleanExtra("isExist", false);
                    onProfileResult(0, isUnique, name, nick, icon);
                }
                break;
            case 50008:
                if (bridge.getResultCode() != 10000) {
                    onUserInfoUpdateResult(false);
                } else {
                    onUserInfoUpdateResult(true);
                }
                // 此处不中断，继续执行绑定状态的回调
            case 50011:
                // Reached both for 50011 and, by falling through, for 50008, so a user-info update
                // also fires onBindingChecked based on the same result code.
                if (bridge.getResultCode() != 10000) {
                    onBindingChecked(-10000);
                } else {
                    // A success without an "isBinding" extra also reports -10000, the same value
                    // as a failure.
                    int check_state = bridge.getIntExtra("isBinding", -10000);
                    onBindingChecked(check_state);
                }
                break;
            case 50009:
                if (bridge.getResultCode() != 10000) {
                    onPasswordResetResult(false);
                } else {
                    onPasswordResetResult(true);
                }
                break;
            case 50010:
                if (bridge.getResultCode() != 10000) {
                    onPortraitUploadResult(false);
                } else {
                    onPortraitUploadResult(true);
                }
                break;
            case 50012:// 绑定修改
                if (bridge.getResultCode() != 10000) {
                    // Failure reports -10000 and success 0, the same scheme onFeedbackResult uses
                    // below.
                    onBindResult(-10000);
                } else {
                    onBindResult(0);
                }
                break;
            case 50013:// 反馈
                if (bridge.getResultCode() != 10000) {
                    onFeedbackResult(-10000);
                } else {
                    onFeedbackResult(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getRequestCode() {
        // Fixed value 1000 returned for ResultListener's getRequestCode, independent of the
        // request codes handled in onEvent.
        return 1000;
    }
}
