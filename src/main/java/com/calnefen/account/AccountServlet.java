/*
 * Turns numbered account requests into HTTP calls against the backend and folds the JSON replies
 * back into the signed-in user held by the account manager. onSuccess picks the endpoint and body
 * from the DataBridge request id and its string and int extras, stamps a request code, and hands
 * the request to the dispatcher, passing itself as the callback. onFinish reads the reply's
 * returnCode and maps it to a result code of 10000 or -10000. For the login, profile, portrait and
 * binding ids it also updates the user stored by worker 0 of the dispatcher, then forwards the
 * DataBridge with dispatch(1000, data). The two methods share the inherited baseUrl and
 * dispatcher, the static Dispatcher.loggedIn flag and the stored user.
 */
package com.calnefen.account;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.calnefen.controler.framework.BaseController;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.screen.SplashImageCache;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.model.PortraitDetail;
import com.calnefen.model.RegisterByEmail;
import com.calnefen.model.RegisterByPhone;
import com.calnefen.model.ResetPassword;
import com.calnefen.model.User;
import com.calnefen.model.UserInfo;
import com.calnefen.rklogger.core.Log;

import org.json.JSONObject;

/**
 * Both methods switch on the same request id, so a new account request needs a case in each.
 * onFinish only handles ids that onSuccess has sent with this object as the callback.
 */
public class AccountServlet extends BaseController {

    /**
     * Builds and sends the request for one id. Domestic phone numbers are always sent with a "+86"
     * prefix. Ids without a case send nothing, but their null URL and the extra keys are still
     * logged.
     */
    @Override
    public void onSuccess(final DataBridge data) {
        if (data == null)
            return;

        // The id picks the branch here and in onFinish, while setRequestCode stores a separate
        // code that is not derived from it: 30004 gets 50003 and 30003 gets 50005.
        int request = data.getRequestId();
        String actionUrl = null;
        switch (request) {

            //登录
            case 30000:
                actionUrl = baseUrl + "user/login";
                data.setRequestCode(50000);
                String name = data.getStringExtra("str_arg_1");
                String pwd = data.getStringExtra("str_arg_2");
                User entityReq = new User();
                entityReq.password = pwd;
                if (NetworkUtils.isPhoneNumber(name)) {
                    entityReq.userName = "+86" + name;
                } else {
                    entityReq.userName = name.trim().toLowerCase();
                }
                dispatcher.requestPostJson(actionUrl, data, entityReq, this);
                break;

            //手机注册
            case 30001:
                actionUrl = baseUrl + "user/mobile/register";
                data.setRequestCode(50001);
                String phone = data.getStringExtra("str_arg_1");
                String pwdd = data.getStringExtra("str_arg_2");
                String verifyCode = data.getStringExtra("str_arg_3");

                RegisterByPhone entity = new RegisterByPhone();
                entity.checkCode = verifyCode;
                entity.mobilePhone = "+86" + phone;
                entity.password = pwdd;
                dispatcher.requestPostJson(actionUrl, data, entity, this);
                break;

            //邮箱注册
            case 30002:
                actionUrl = baseUrl + "user/email/register";
                data.setRequestCode(50002);
                String email = data.getStringExtra("str_arg_1");
                String emailPWD = data.getStringExtra("str_arg_2");

                RegisterByEmail byEmailEntity = new RegisterByEmail();
                byEmailEntity.email = email;
                byEmailEntity.password = emailPWD;
                dispatcher.requestPostJson(actionUrl, data, byEmailEntity, this);
                break;

            //获取验证码
            case 30003:
                actionUrl = baseUrl + "user/sendCheckCode";
                // Missing extras fall back to 0, meaning phone, and to -1, which matches no case
                // below and so leaves checkCodeType out of the body.
                int isEmail = data.getIntExtra("int_arg_1", 0);
                int checkCodeType = data.getIntExtra("int_arg_2", -1);
                String pA = data.getStringExtra("str_arg_1");
                data.setRequestCode(50005);
                JSONObject json = new JSONObject();
                try {
                    if (isEmail == 1) {
                        actionUrl = baseUrl + "user/sendEmailCheckCode";
                        json.put("email", pA);
                    } else {
                        json.put("mobilePhone", "+86" + pA);
                    }

                    // Maps 0, 1 and 2 to REGISTER, RESETPASS and BIND. Any other value sends no
                    // checkCodeType.
                    switch (checkCodeType) {
                        case 0:
                            json.put("checkCodeType", "REGISTER");
                            break;
                        case 1:
                            json.put("checkCodeType", "RESETPASS");
                            break;
                        case 2:
                            json.put("checkCodeType", "BIND");
                            break;
                    }
                } catch (Exception e) {
                    // A failed put is only logged, and the request below still goes out with
                    // whatever fields were added before the failure.
                    Log.e("AccountServlet.REQUEST_CODE_REGISTER_GET_VERIFY_CODE", e.getMessage());
                }
                dispatcher.requestPost(actionUrl, data, json.toString(), this);
                break;

            //检测账号是否可用
            case 30007:
                int type = data.getIntExtra("int_arg_1", -1);
                String username = data.getStringExtra("str_arg_1");
                data.setRequestCode(50007);
                // Returning here skips the request and the logging at the end of the method, but
                // the request code has already been set.
                if (type == -1) return;
                JSONObject jsonData = new JSONObject();
                try {
                    // A type other than 0 or 1 leaves actionUrl null and the body empty, and that
                    // request is still posted.
                    if (type == 0) {
                        actionUrl = baseUrl + "user/checkMobile";
                        jsonData.put("mobilePhone", "+86" + username);
                    } else if (type == 1) {
                        actionUrl = baseUrl + "user/checkEmail";
                        jsonData.put("email", username);
                    }
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_CHECK_USERNAME_AVALIABLE", e.getMessage());
                }
                dispatcher.requestPost(actionUrl, data, jsonData.toString(), this);
                break;

            //重置密码
            case 30009:
                data.setRequestCode(50009);
                String account = data.getStringExtra("str_arg_1");
                String password = data.getStringExtra("str_arg_2");
                String code = data.getStringExtra("str_arg_3");
                ResetPassword rp = new ResetPassword();

                // Only an account accepted as an email goes to the email endpoint. Anything else
                // is treated as a domestic phone number.
                if (NetworkUtils.isEmail(account)) {
                    actionUrl = baseUrl + "user/email/resetPass";
                    rp.email =  account;
                } else {
                    actionUrl = baseUrl + "user/mobile/resetPass";
                    rp.mobilePhone = "+86" + account;
                }

                rp.checkCode = code;
                rp.password = password;

                dispatcher.requestPostJson(actionUrl, data, rp, this);
                break;

            //注销账号
            case 30004:
                actionUrl = baseUrl + "user/logout";
                data.setRequestCode(50003);
                // Logout posts an empty body, so any session identification has to come from the
                // dispatcher itself.
                dispatcher.requestPost(actionUrl, data, "", this);
                break;

            //校验验证码
            case 30006:
                actionUrl = baseUrl + "user/validateCheckCode";
                data.setRequestCode(50006);
                String phone_ = data.getStringExtra("str_arg_1");
                String code_ = data.getStringExtra("str_arg_2");
                int isEmail_ = data.getIntExtra("int_arg_1", 0);
                int checkCodeType_ = data.getIntExtra("int_arg_2", -1);
                JSONObject params = new JSONObject();
                try {
                    // Same mobile or email choice and type mapping as the send-code case, plus the
                    // code typed by the user.
                    if (isEmail_ == 1) {
                        actionUrl = baseUrl + "user/validateEmailCheckCode";
                        params.put("email", phone_);
                    } else {
                        params.put("mobilePhone", "+86" + phone_);
                    }

                    params.put("checkCode", code_);

                    switch (checkCodeType_) {
                        case 0:
                            params.put("checkCodeType", "REGISTER");
                            break;
                        case 1:
                            params.put("checkCodeType", "RESETPASS");
                            break;
                        case 2:
                            params.put("checkCodeType", "BIND");
                            break;
                    }
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_REGISTER_GET_VERIFY_CODE", e.getMessage());
                }
                dispatcher.requestPost(actionUrl, data, params.toString(), this);
                break;

            //更新用户基本信息
            case 30008:
                actionUrl = baseUrl + "user/updateBaseInfo";
                String userId = data.getStringExtra("str_arg_1");
                String nickName = data.getStringExtra("str_arg_2");
                String gender = data.getStringExtra("str_arg_3");
                JSONObject body = new JSONObject();

                try {
                    body.put("userId", userId);
                    body.put("nickName", nickName);
                    body.put("sex", gender);
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_UPDATE_USER_INFO", e.getMessage());
                }
                // This is the one case sent as a PUT. The request code is set only after the body
                // has been built.
                data.setRequestCode(50008);
                dispatcher.requestPut(actionUrl, data, body.toString(), this);
                break;

            //反馈
            case 30013:
                data.setRequestCode(50013);
                actionUrl = baseUrl + "user/feedBack";
                String content = data.getStringExtra("str_arg_1");
                JSONObject bodyContent = new JSONObject();
                try {
                    bodyContent.put("content", content);
                    // Worker 0 is cast to AccountManager. The userId is added only for a stored
                    // user with a positive id, so feedback sent while signed out carries just the
                    // content.
                    UserInfo info = ((AccountManager) dispatcher.getWorker(0)).getUser();
                    if (info != null && info.userId > 0) {
                        bodyContent.put("userId", info.userId);
                    }
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CALLBACK_USER_FEEDBACK", e.getMessage());
                }
                dispatcher.requestPost(actionUrl, data, bodyContent.toString(), this);
                break;

            //获取启动图
            case 30014:
                // The screen resolution is passed as a query parameter so the server can choose a
                // matching image.
                actionUrl = baseUrl + "common/bootScreenPath?imageType=AD&platform=Andriod&resolution="+ NetworkUtils.getScreenResolution();
                data.setRequestCode(50014);
                // No callback is passed here. The result code and content are read straight from
                // data after the call, and onFinish plays no part in this case.
                dispatcher.requestGet(actionUrl, data);
                if (data.getResultCode() == 10000) {
                    String re = data.getContent();
                    try {
                        JSONObject o1 = new JSONObject(re);
                        JSONObject o2 = o1.getJSONObject("data");
                        String imgUrl = o2.getString("screenUrl");
                        // The nested data.screenUrl value is handed to SplashImageCache. If
                        // parsing fails, this step is only logged and the dispatch below still
                        // runs.
                        SplashImageCache.downloadSplash(dispatcher, imgUrl);
                    } catch (Exception e) {
                        Log.e("AccountServlet.REQUEST_CODE_LOGIN", e.getMessage());
                    }
                    dispatcher.dispatch(1000, data);
                } else {
                    // On a failed fetch the method returns without dispatching or logging.
                    return;
                }
                break;

            //头像上传
            case 30010:
                actionUrl = baseUrl + "user/portrait";
                String ownerId = data.getStringExtra("str_arg_1");
                String filePath = data.getStringExtra("str_arg_2");
                data.setRequestCode(50010);
                // Uploads the file at the given path for the given owner id. The reply's portrait
                // detail is applied in onFinish.
                dispatcher.uploadFile(actionUrl, filePath, ownerId, data, this);
                break;

            //获取绑定信息
            case 30011:
                actionUrl = baseUrl + "user/checkMobilePhoneBind";
                int bindType = data.getIntExtra("int_arg_1", 0);
                String mobilePhone = data.getStringExtra("str_arg_1");
                data.setRequestCode(50011);
                JSONObject JsonBody = new JSONObject();
                try {
                    // An int_arg_1 of 1 checks the email binding. Any other value, including a
                    // missing one, checks the "+86" phone.
                    if (bindType == 1) {
                        actionUrl = baseUrl + "user/checkEmailBind";
                        JsonBody.put("email", mobilePhone);
                    } else {
                        JsonBody.put("mobilePhone", "+86" + mobilePhone);
                    }

                    // If getUser returns null, the NullPointerException lands in the catch below.
                    // The userId key is then left out, but the check is still posted.
                    JsonBody.put("userId", ((AccountManager) dispatcher.getWorker(0)).getUser().userId);
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_CHECK_BINDING", e.getMessage());
                }
                dispatcher.requestPost(actionUrl, data, JsonBody.toString(), this);
                break;

            //修改绑定
            case 30012:
                actionUrl = baseUrl + "user/bindMobilePhone";
                int bindType_ = data.getIntExtra("int_arg_1", 0);
                String mobilePhone_ = data.getStringExtra("str_arg_1");
                String checkedCode_ = data.getStringExtra("str_arg_2");
                data.setRequestCode(50012);
                JSONObject Json = new JSONObject();
                try {
                    // Same email-or-phone choice as the binding check. Here the value and the
                    // check code are sent to bind it to the current user.
                    if (bindType_ == 1) {
                        actionUrl = baseUrl + "user/bindEmail";
                        Json.put("email", mobilePhone_);
                    } else {
                        Json.put("mobilePhone", "+86" + mobilePhone_);
                    }

                    Json.put("checkCode", checkedCode_);
                    Json.put("userId", ((AccountManager) dispatcher.getWorker(0)).getUser().userId);
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_CHANGE_BINDING", e.getMessage());
                }
                dispatcher.requestPost(actionUrl, data, Json.toString(), this);
                break;

        }
        // actionUrl can be null here, for example for 30007 with a type other than 0 or 1.
        Log.d("AccountServlet.request action url:", actionUrl);
        // only the extra keys are logged, the values hold passwords and check codes
        Log.d("AccountServlet.request", data.getExtras().keySet().toString());
    }


    /**
     * Normalizes the reply and updates cached user state where the request needs it. Every path
     * ends in dispatch(1000, data), so callers see a reply even when parsing fails.
     */
    @Override
    public void onFinish(DataBridge data) {

        // Transport-level failures are forwarded unchanged, before any parsing of the body.
        if (data.getResultCode() != 10000) {
            dispatcher.dispatch(1000, data);
            return;
        }
        String responseBody = data.getContent();
        String returnCode = null;
        try {
            JSONObject jsonOb = new JSONObject(responseBody);
            returnCode = jsonOb.getString("returnCode");
            // A non-numeric returnCode throws after it has been assigned. The business code is
            // then left unset, but the "0" check below still sees the raw string.
            data.setBuzyResultCode(Integer.valueOf(returnCode).intValue());
        } catch (Exception e) {
            Log.e("AccountServlet", e.getMessage());
        }

        // Only a returnCode of "0" counts as success. A missing key or unparseable JSON leaves
        // returnCode null and gives -10000.
        if ("0".equals(returnCode)) {
            data.setResultCode(10000);
        } else {
            data.setResultCode(-10000);
        }

        int requestCode = data.getRequestId();
        switch (requestCode) {
            case 30000:
                UserInfo userInfo = null;
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    JSONObject jData = jo.getJSONObject("data");
                    userInfo = new Gson().fromJson(jData.toString(), UserInfo.class);
                    // The stored mobilePhone drops the country prefix, and fullMobilePhone keeps
                    // it: "+8612345" becomes "12345", with "+8612345" as the full number.
                    if (!TextUtils.isEmpty(userInfo.mobilePhone) && userInfo.mobilePhone.startsWith("+86")) {
                        userInfo.fullMobilePhone = userInfo.mobilePhone;
                        userInfo.mobilePhone = userInfo.mobilePhone.substring(3);
                    }
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_LOGIN", e.getMessage());
                }

                if ("0".equals(returnCode)) {
                    // The token is read from data and stored both on the dispatcher and on the
                    // saved user.
                    String token = data.getToken();
                    dispatcher.setToken(token);
                    // The small portrait is preferred for headUrl, and the large one is used only
                    // when the small one is null.
                    if (userInfo.portraitPhotoMin != null) {
                        userInfo.headUrl = userInfo.portraitPhotoMin;
                    } else if(userInfo.portraitPhotoMax != null){
                        userInfo.headUrl = userInfo.portraitPhotoMax;
                    }

                    userInfo.token = token;
                    // The password is copied from the original login extra, because it is taken
                    // from the request rather than the reply.
                    userInfo.password = data.getStringExtra("str_arg_2");
                    ((AccountManager) dispatcher.getWorker(0)).setUser(userInfo);
                    // The static flag is raised only after the user has been stored, and only on a
                    // successful login.
                    Dispatcher.loggedIn = true;
                }
                dispatcher.dispatch(1000, data);
                break;

            case 30001:
                dispatcher.dispatch(1000, data);
                break;

            case 30002:
                dispatcher.dispatch(1000, data);
                break;

            case 30007:
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    JSONObject jData = jo.getJSONObject("data");
                    // Per the inline notes, 0 means the account already exists and 1 means it is
                    // free. Any other value leaves isExist unset.
                    int b = jData.getInt("exist");
                    if (b == 0) { //已存在
                        data.putExtra("isExist", true);
                        UserInfo userll = new Gson().fromJson(jData.toString(), UserInfo.class);
                        if (userll != null) {
                            if (userll.nickName != null) {
                                data.putExtra("nick", userll.nickName);
                            }

                            // The icon prefers the small portrait, and the account prefers the
                            // phone over the email. A null field adds no extra.
                            if (userll.portraitPhotoMin != null) {
                                data.putExtra("icon", userll.portraitPhotoMin);
                            } else if (userll.portraitPhotoMax != null) {
                                data.putExtra("icon", userll.portraitPhotoMax);
                            }

                            if (userll.mobilePhone != null) {
                                data.putExtra("account", userll.mobilePhone);
                            } else if (userll.email != null) {
                                data.putExtra("account", userll.email);
                            }
                        }
                    } else if (b == 1) { //不存在
                        data.putExtra("isExist", false);
                    }
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_CHECK_USERNAME_AVALIABLE", e.getMessage());
                }
                dispatcher.dispatch(1000, data);
                break;

            // These requests carry no data the app keeps, so only the normalized result codes are
            // passed on.
            case 30003:
            case 30004:
            case 30006:
            case 30009:
            case 30013:
                dispatcher.dispatch(1000, data);
                break;

            case 30008:
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    JSONObject jData = jo.getJSONObject("data");

                    // TODO: 可能传null？？
                    UserInfo userInfoNew = new Gson().fromJson(jData.toString(), UserInfo.class);
                    if (userInfoNew.portraitPhotoMin != null) {
                        userInfoNew.headUrl = userInfoNew.portraitPhotoMin;
                    } else if(userInfoNew.portraitPhotoMax != null){
                        userInfoNew.headUrl = userInfoNew.portraitPhotoMax;
                    }

                    // Both phone fields are filled whether or not the server includes the prefix:
                    // "12345" keeps mobilePhone "12345" and gets fullMobilePhone "+8612345".
                    if (!TextUtils.isEmpty(userInfoNew.mobilePhone)) {
                        if (userInfoNew.mobilePhone.startsWith("+86")) { //包含+86
                            userInfoNew.fullMobilePhone = userInfoNew.mobilePhone;
                            userInfoNew.mobilePhone = userInfoNew.mobilePhone.substring(3);
                        } else { //不包含+86,则加上+86
                            userInfoNew.fullMobilePhone = "+86" + userInfoNew.mobilePhone;
                        }
                    }

                    // The password and token are carried over from the stored user so the
                    // replacement user keeps them. A null stored user fails into the catch, and
                    // nothing is saved.
                    UserInfo info = ((AccountManager) dispatcher.getWorker(0)).getUser();
                    userInfoNew.password = info.password ;
                    userInfoNew.token = info.token;

                    ((AccountManager) dispatcher.getWorker(0)).setUser(userInfoNew);
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_LOGIN", e.getMessage());
                }
                dispatcher.dispatch(1000, data);
                break;

            case 30010:
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    JSONObject jData = jo.getJSONObject("data");
                    // The parsed portrait detail goes to the account manager. Parse failures are
                    // logged, and the reply is still dispatched.
                    PortraitDetail portraitDetail = new Gson().fromJson(jData.toString(), PortraitDetail.class);
                    ((AccountManager) dispatcher.getWorker(0)).applyPortrait(portraitDetail);
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_UPLOAD_USER_PORTRAIT", e.getMessage());
                }
                dispatcher.dispatch(1000, data);
                break;

            case 30011:
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    JSONObject jData = jo.getJSONObject("data");
                    // Only bindCheck values 1, 2 and 3 are copied into isBinding. Any other value
                    // leaves the extra absent.
                    int status = jData.getInt("bindCheck");
                    if (status == 1) {
                        data.putExtra("isBinding", 1);
                    } else if(status == 2){
                        data.putExtra("isBinding", 2);
                    } else if (status == 3) {
                        data.putExtra("isBinding", 3);
                    }
                } catch (Exception e) {
                    Log.e("AccountServlet.REQUEST_CODE_LOGIN", e.getMessage());
                }
                dispatcher.dispatch(1000, data);
                break;

            case 30012:
                // The cached user is changed only when the server confirms the bind. The account
                // comes from the request extra, not the reply.
                if ("0".equals(returnCode)) {
                    String account = data.getStringExtra("str_arg_1");
                    AccountManager manager = (AccountManager)dispatcher.getWorker(0) ;
                    UserInfo info = manager.getUser() ;

                    // A phone number is stored in both forms: "+8612345" gives "12345" and
                    // "+8612345", while "12345" gives "12345" and "+8612345".
                    if (NetworkUtils.isPhoneNumber(account)) {
                        if (account.startsWith("+86")) {
                            info.fullMobilePhone = account ;
                            info.mobilePhone = account.substring(3);
                        } else {
                            info.mobilePhone = account;
                            info.fullMobilePhone = "+86" + account;
                        }
                        manager.updateUserInfo(info);
                    } else if (NetworkUtils.isEmail(account)) {
                        info.email = account ;
                        manager.updateUserInfo(info);
                    }
                }
                dispatcher.dispatch(1000, data);
                break;
        }
        // only the extra keys are logged, the values hold passwords
        Log.d("AccountServlet.response", data.getExtras().keySet().toString());
    }
}
