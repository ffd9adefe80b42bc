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
     * 注册结果
     * @param code 0 成功，其它失败
     */
    public void onRegisterFailure(int code, String message){

    }

    /**
     * 注册事件后返回
     * @param success 是否成功
     */
    public void onRegisterResult(boolean success) {

    }

    //================================ 注册 ===========================================

    /**
     * 重置密码结果的回调
     */
    public void onPasswordResetResult(boolean success) {

    }

    /**
     * 查看账号信息接口
     * @param isUnique 是否不存在
     */
    public void onProfileResult(int code, boolean isUnique, String name, String nick, String icon){

    }

    public void onPhoneBindResult(boolean success) {

    }

    public void onEmailBindResult(boolean success) {

    }

    /**
     * 检查绑定状态
     * @param bindingState 绑定状态，-10000 失败
     */
    public void onBindingChecked(int bindingState) {

    }

    /**
     * 修改性别
     * @param state 0，成功，其它失败
     */
    public void onSexUpdateResult(int state) {

    }

    /**
     * 修改头像
     * @param state 0， 成功， 其他失败
     */
    public void onAvatarUpdateResult(int state) {

    }

    /**
     *
     * @param result 是否成功
     */
    public void onEmailUpdateResult(boolean result) {

    }

    /**
     *
     * @param bool 成功标志位
     */
    public void onNicknameResult(boolean bool) {

    }

    @Override
    public void onEvent(DataBridge bridge) {
        switch (bridge.getReqCode()) {
            case 50000://登录
                if(bridge.getResultCode() == 10000){
                    onLoginSuccess();
                }else {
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
                    onPasswordResetResult(true);
                }else{
                    onPasswordResetResult(false);
                }
                break;
            case 50003:
                if (bridge.getResultCode() != 10000) {
                    onRegisterFailure(10000, null);
                } else {
                    onRegisterFailure(0, null);
                }
                break;

            case 50005:// 验证短信验证码返回事件
                int reason = bridge.getResultCode();
                int type = bridge.getIntExtra("int_arg_2", -1);
                if (reason == 10000) {
                    onVerifyResult(true, type, bridge.getBuzyResultCode());
                } else {
                    onVerifyResult(false, type, bridge.getBuzyResultCode());
                }
                break;

            case 50006:
                if (bridge.getResultCode() == 10000) {
                    onPhoneBindResult(true);
                } else {
                    onPhoneBindResult(false);
                }
                break;
            case 50007:
                if (bridge.getResultCode() != 10000) {
                    onProfileResult(-1, false, null, null, null);
                } else {
                    String nick = bridge.getStringExtra("nick");
                    String name = bridge.getStringExtra("account");
                    String icon = bridge.getStringExtra("icon");
                    boolean isUnique = !bridge.getBooleanExtra("isExist", false);
                    onProfileResult(0, isUnique, name, nick, icon);
                }
                break;
            case 50008:
                if (bridge.getResultCode() != 10000) {
                    onEmailUpdateResult(false);
                } else {
                    onEmailUpdateResult(true);
                }
                // 此处不中断，继续执行绑定状态的回调
            case 50011:
                if (bridge.getResultCode() != 10000) {
                    onBindingChecked(-10000);
                } else {
                    int check_state = bridge.getIntExtra("isBinding", -10000);
                    onBindingChecked(check_state);
                }
                break;
            case 50009:
                if (bridge.getResultCode() != 10000) {
                    onEmailBindResult(false);
                } else {
                    onEmailBindResult(true);
                }
                break;
            case 50010:
                if (bridge.getResultCode() != 10000) {
                    onNicknameResult(false);
                } else {
                    onNicknameResult(true);
                }
                break;
            case 50012:// 性别修改
                if (bridge.getResultCode() != 10000) {
                    onSexUpdateResult(-10000);
                } else {
                    onSexUpdateResult(0);
                }
                break;
            case 50013:// 头像修改
                if (bridge.getResultCode() != 10000) {
                    onAvatarUpdateResult(-10000);
                } else {
                    onAvatarUpdateResult(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getRequestCode() {
        return 1000;
    }
}
