/*
 * Front door for the game SDK. init wires up device identity, the REST client and analytics.
 * addAccount chooses between the login screen, the device-account resume screen and a silent token
 * login, and startPay hands payment to AibeiManager. Results reach the game through the
 * OauthResultCallBack stored in SdkManager, and the tracking helpers fill shared event models in
 * SensorsTracker before sending them. Inside init, DeviceInfo.init has to run first, because the
 * network and tracker setup both read the device id it produces. The instance keeps a single
 * progress dialog, which the silent login shows and its callbacks dismiss.
 */
package com.peldaria.gamesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.peldaria.gamesdk.account.LoginCallback;
import com.peldaria.gamesdk.account.LoginType;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.device.DeviceInfo;
import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.pay.AibeiManager;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;
import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.core.SensorsTracker;
import com.peldaria.gamesdk.tracker.entity.LoginModel;
import com.peldaria.gamesdk.tracker.entity.NewUserModel;
import com.peldaria.gamesdk.tracker.entity.ProfileSetModel;
import com.peldaria.gamesdk.ui.LoginActivity;
import com.peldaria.gamesdk.ui.ResumeDeviceAccountActivity;
import com.peldaria.gamesdk.util.DeviceUtils;
import com.peldaria.gamesdk.util.ErrorHandler.ErrorCode;

public class KKAgent {
    private static KKAgent sAgent;
    /**
     * Dialog shown during the silent login; showProgress replaces any still-visible one and
     * dismissProgress sets the field back to null.
     */
    private ProgressDialog mProgressDialog;

    // A void method, not a constructor: the class keeps its implicit public constructor
    private void KKAgent() {

    }

    /**
     * Creates the instance on the first call; the method lock plus the inner lock on KKAgent.class
     * mean only one instance is ever assigned to sAgent.
     */
    public static synchronized KKAgent getInstance() {
        if (sAgent == null)
            synchronized (KKAgent.class) {
                if (sAgent == null)
                    sAgent = new KKAgent();
            }
        return sAgent;
    }

    /**
     * 初始化网络API类，设备标识管理类，行为分析管理类
     *
     * @param oauthAppKey  oauth appkey
     * @param useStaging   为 true 时使用测试服务器（staging）和行为分析测试项目
     */
    public void init(final Context context, String oauthAppKey, boolean... useStaging) {
        // The app key is stored first; the tracking helpers later read it back through getAppId as
        // each event's AppID.
        SdkManager.getInstance().setAppId(oauthAppKey);
        // Order matters here: initClient fills DeviceInfo.sdkDeviceId, which initRest and
        // initTrack pass on, so calling either of them earlier would hand it a null id.
        initClient(context);
        // useStaging is forwarded as the varargs array, so calling init with no flag passes an
        // empty array to both services.
        initRest(context, useStaging);
        initTrack(context, useStaging);
    }

    /**
     * 获取用户token
     *
     * @param openId 用户openId，为空时进入登录页
     */
    public void addAccount(final Activity activity, String openId, final OauthResultCallBack<OauthResultModel> cb) {
        // The openId and callback are stored before branching, and the login callbacks below read
        // the callback back from SdkManager rather than using cb, so a later addAccount call
        // redirects where they report.
        SdkManager.getInstance().setOpenId(openId);
        SdkManager.getInstance().setResultCallBack(cb);
        // No openId: stored login info is cleared and the login screen opens, with no callback
        // fired here.
        if (TextUtils.isEmpty(openId)) {
            SdkManager.getInstance().clearLoginInfo(activity);
            LoginActivity.startActivity(activity);
        } else {
            // With an openId, a device-bound login is checked first and takes precedence over any
            // saved session, sending the user to the resume screen.
            boolean bindstate = SdkManager.getInstance().isDeviceLogin(activity);
            // Payment is initialised here with the id from DeviceUtils when one exists; a
            // successful silent login calls initPay again with the id from the server response.
            String aibeiAppId = DeviceUtils.getAppId(activity);
            if (!TextUtils.isEmpty(aibeiAppId)) {
                AibeiManager.getInstance().initPay(activity, aibeiAppId);
            }
            if (bindstate) {
                ResumeDeviceAccountActivity.startActivity(activity, openId);
            } else {
                // No saved session: the stale info is cleared, the game is told through
                // onRemoveAccount, and the login screen opens.
                boolean autoLoginStatus = SdkManager.getInstance().isLoggedIn(activity);
                if (autoLoginStatus == false) {
                    SdkManager.getInstance().clearLoginInfo(activity);
                    if (SdkManager.getInstance().getResultCallBack() != null) {
                        SdkManager.getInstance().getResultCallBack().onRemoveAccount();
                    }
                    LoginActivity.startActivity(activity);
                } else {
                    // Saved session: a progress dialog stays up while SdkManager logs in with the
                    // KK account type, and both outcomes below dismiss it.
                    showProgress(activity, "kk_gamesdk_toast_account_login");
                    SdkManager.getInstance().login(activity, LoginType.KK_ACCOUNT, new LoginCallback<OauthResponse>() {
                        @Override
                        public void onSuccess(OauthResponse rsp) {
                            if (activity == null) {
                                return;
                            }
                            // The model is built and saved even when no callback is registered.
                            OauthResultModel oauthResultModel = OauthResultModel.toOauthModel(rsp, false);
                            if (SdkManager.getInstance().getResultCallBack() != null) {
                                SdkManager.getInstance().getResultCallBack().onAddAccount(oauthResultModel);
                            }
                            // 行为分析注册用户标识
                            if (oauthResultModel != null) {
                                SensorsTracker.getInstance().identify(activity, oauthResultModel.getOpenId());
                            }
                            // Every tracking call in this class passes registered = false, so each
                            // event records ROLE_TOURIST.
                            trackProfileSet(activity, false);
                            if (rsp != null) {
                                // A new account sends NewUser before Login; Login is sent either
                                // way, with the new-account flag as FirstTimeLogin.
                                if (rsp.is_new_account()) {
                                    trackNewUser(activity, false);
                                }
                                trackLogin(activity, rsp.is_new_account(), false);
                            }

                            // The login info is saved after the game callback and the tracking, so
                            // the callback runs before the info is persisted.
                            SdkManager.getInstance().saveLoginInfo(activity, oauthResultModel);
                            if (rsp != null) {
                                AibeiManager.getInstance().initPay(activity, rsp.getAibei_app_id());
                            }
                            dismissProgress();
                        }

                        @Override
                        public void onFailure(Exception e, int code) {
                            // An unauthorized code is handled like a missing session: the info is
                            // cleared, onRemoveAccount fires and the login screen opens, with no
                            // onFailure sent. Any other code goes to onFailure and leaves the
                            // saved session in place.
                            if (code == ErrorCode.CODE_UNAUTHORIZED) {
                                SdkManager.getInstance().clearLoginInfo(activity);
                                if (SdkManager.getInstance().getResultCallBack() != null) {
                                    SdkManager.getInstance().getResultCallBack().onRemoveAccount();
                                }
                                LoginActivity.startActivity(activity);
                            } else {
                                if (SdkManager.getInstance().getResultCallBack() != null) {
                                    SdkManager.getInstance().getResultCallBack().onFailure(e, code);
                                }
                            }
                            if (activity == null) {
                                return;
                            }
                            dismissProgress();
                        }
                    });
                }

            }
        }
    }

    /**
     * 退出账号
     */
    public void removeAccount(Context context) {
        // Only clears the stored login info; unlike the removals inside addAccount, no callback is
        // fired.
        SdkManager.getInstance().clearLoginInfo(context);
    }

    /**
     * 发起充值
     */
    public void startPay(Activity activity, String userKey, String paramStr, PayResultCallBack cb) {
        // The payment callback is passed straight to AibeiManager; this class keeps no state for
        // the order.
        AibeiManager.getInstance().createOrderAndPay(activity, userKey, paramStr, cb);
    }

    /**
     * 初始化设备及渠道信息
     * DeviceInfo
     */
    private void initClient(final Context context) {
        DeviceInfo.init(context);
    }

    /**
     * 初始化网络API接口类
     * NetworkAgent
     */
    private void initRest(final Context context, final boolean... useStaging) {
        NetworkAgent.getInstance().init(context, DeviceInfo.sdkDeviceId, useStaging);
    }

    /**
     * 初始化行为分析
     * SensorsTracker
     */
    private void initTrack(final Context context, final boolean... useStaging) {
        SensorsTracker.getInstance().init(context, DeviceInfo.sdkDeviceId, useStaging);
    }

    /**
     * 行为分析，设置/更新用户属性
     *
     * @param registered
     */
    private void trackProfileSet(Context context, boolean registered) {
        // The model returned by getModel is filled here, and the send call is given only the
        // context. Its fields must therefore be set before profileSet or track runs.
        ProfileSetModel profileSetModel = (ProfileSetModel) SensorsTracker.getInstance().getModel(EventType.profile_set);
        profileSetModel.AppID = SdkManager.getInstance().getAppId();
        profileSetModel.Role = registered ? ProfileSetModel.ROLE_REGISTERED : ProfileSetModel.ROLE_TOURIST;
        SensorsTracker.getInstance().profileSet(context);
    }


    /**
     * 行为分析，新增用户
     *
     * @param registered
     */
    private void trackNewUser(Context context, boolean registered) {
        NewUserModel newUserModel = (NewUserModel) SensorsTracker.getInstance().getModel(EventType.NewUser);
        newUserModel.AppID = SdkManager.getInstance().getAppId();
        newUserModel.Role = registered ? NewUserModel.ROLE_REGISTERED : NewUserModel.ROLE_TOURIST;
        SensorsTracker.getInstance().track(context, EventType.NewUser);
    }

    /**
     * 行为分析，用户登录
     *
     * @param registered
     */
    private void trackLogin(Context context, boolean firstTimeLogin, boolean registered) {
        LoginModel loginModel = (LoginModel) SensorsTracker.getInstance().getModel(EventType.Login);
        loginModel.AppID = SdkManager.getInstance().getAppId();
        loginModel.Role = registered ? LoginModel.ROLE_REGISTERED : LoginModel.ROLE_TOURIST;
        loginModel.FirstTimeLogin = firstTimeLogin;
        // Every login tracked here is marked AUTHORIZE_LOGIN.
        loginModel.AuthorizeType = LoginModel.AUTHORIZE_LOGIN;
        SensorsTracker.getInstance().track(context, EventType.Login);
    }

    private void showProgress(Activity activity, String key) {
        // An already-showing dialog is dismissed first, so at most one is on screen and the field
        // always refers to the visible one.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(activity);
        // The message is looked up by resource name through ResourceHelper, so key must match the
        // name of a string resource field.
        mProgressDialog.setMessage(ResourceHelper.getString(activity, key));
        mProgressDialog.show();
    }

    private void dismissProgress() {
        // Does nothing when no dialog is showing, so calling it twice is harmless.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
