/*
 * Holds the SDK's login state behind one lazily created instance and starts the two kinds of
 * login. login picks the account or device request on NetworkAgent by LoginType. Each request
 * turns Retrofit's reply into a single onSuccess or onFailure on the caller's LoginCallback,
 * except when Retrofit reports a null throwable. The app id and open id are static fields shared
 * by every caller. Session, nickname, avatar, device flag and a saved app id are read and written
 * through DeviceUtils with a Context. login sends whatever getAppId() holds, so setAppId is
 * expected to run first; checkInitialized reports whether it has.
 */
package com.peldaria.gamesdk.account;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.peldaria.gamesdk.OauthResultCallBack;
import com.peldaria.gamesdk.util.DeviceUtils;
import com.peldaria.gamesdk.util.ErrorHandler;
import com.peldaria.gamesdk.util.ErrorHandler.ErrorCode;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SDK管理类，供开发者使用。
 */
public class SdkManager {
    /**
     * Created on the first getInstance call and kept in a static field, so every caller shares one
     * object.
     */
    private static SdkManager instance;
    /**
     * Static, so the value given to setAppId is read by login for both login types.
     */
    private static String appId;
    private static String openId;
    /**
     * Only stored here for others to fetch through getResultCallBack; nothing in this class
     * invokes it.
     */
    private OauthResultCallBack<OauthResultModel> resultCallBack;

    /**
     * 私有构造,防止被实例化。
     */
    private SdkManager() {
    }

    /**
     * 获取唯一实例
     */
    public synchronized static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * 登录。
     * @param loginType 登录类型。参见 {@link LoginType}
     */
    public void login(Context context, LoginType loginType, LoginCallback<OauthResponse> callback) {
        // A null loginType matches neither branch, so no request is sent and the callback is never
        // called.
        if (LoginType.KK_ACCOUNT.equals(loginType)) {
            loginWithKkAccount(context, getAppId(), callback);
        } else if (LoginType.DEVICE_ACCOUNT.equals(loginType)) {
            loginWithDeviceAccount(context, getAppId(), callback);
        }

    }

    /**
     * Sends loginName, password and the given appId (not the stored one) through
     * NetworkAgent.kkAccountLogin, and reports the EmptyDataResponse with the same null and error
     * checks as the login requests.
     */
    public void updateAccount(Context context, String loginName, String password, String appId, final LoginCallback<EmptyDataResponse> callback) {
        NetworkAgent.getInstance().kkAccountLogin(loginName, password, appId, new Callback<EmptyDataResponse>() {
            @Override
            public void onResponse(Call<EmptyDataResponse> call, Response<EmptyDataResponse> response) {
                // A missing context, response or body is reported as CODE_90001; the context is
                // checked here because ErrorHandler.hasError is given it next.
                if (context == null || response == null || response.body() == null) {
                    callback.onFailure(new Exception("null response"), ErrorCode.CODE_90001);
                } else {
                    EmptyDataResponse resp = response.body();
                    // When ErrorHandler flags the response, the server's internal code from the
                    // body goes to the callback instead of CODE_90001.
                    if (ErrorHandler.hasError(context, response)) {
                        callback.onFailure(new Exception("network request error"), resp.getInternalCode());
                    } else {
                        callback.onSuccess(resp);
                    }
                }
            }

            @Override
            public void onFailure(Call<EmptyDataResponse> call, Throwable t) {
                // With a null throwable the method returns without calling the callback; otherwise
                // the throwable's text becomes the Exception message, paired with CODE_90001.
                if (t == null) {
                    return;
                }

                callback.onFailure(new Exception(t.toString()), ErrorCode.CODE_90001);
            }

        });
    }

    //账号登录
    private void loginWithKkAccount(final Context context, String appId, final LoginCallback<OauthResponse> callback) {
        // Requests single sign-on with the stored app id; the response handling matches
        // updateAccount, plus an activity check first.
        NetworkAgent.getInstance().kkAccountSso(appId, new Callback<OauthResponse>() {
            @Override
            public void onResponse(Call<OauthResponse> call, Response<OauthResponse> response) {
                // If the Context is an Activity that AppUtils reports as invalid, failure is
                // reported before the response is examined, so a finished screen never receives
                // success.
                if (context instanceof Activity && AppUtils.isActivityInvalid((Activity) context)) {
                    callback.onFailure(new Exception("activity is finishing"), ErrorCode.CODE_90001);
                    return;
                }

                if (context == null || response == null || response.body() == null) {
                    callback.onFailure(new Exception("null response"), ErrorCode.CODE_90001);
                } else {
                    OauthResponse resp = response.body();
                    if (ErrorHandler.hasError(context, response)) {
                        callback.onFailure(new Exception("network request error"), resp.getInternalCode());
                    } else {
                        callback.onSuccess(resp);
                    }
                }
            }

            @Override
            public void onFailure(Call<OauthResponse> call, Throwable t) {
                if (t == null) {
                    return;
                }

                callback.onFailure(new Exception(t.toString()), ErrorCode.CODE_90001);
            }

        });
    }

    //设备账号登录
    private void loginWithDeviceAccount(final Context context, String appId, final LoginCallback<OauthResponse> callback) {
        // Same flow as loginWithKkAccount but calls NetworkAgent.deviceSso; the two error mappings
        // need to stay in step when either changes.
        NetworkAgent.getInstance().deviceSso(appId, new Callback<OauthResponse>() {
            @Override
            public void onResponse(Call<OauthResponse> call, Response<OauthResponse> response) {
                if (context instanceof Activity && AppUtils.isActivityInvalid((Activity) context)) {
                    callback.onFailure(new Exception("activity is finishing"), ErrorCode.CODE_90001);
                    return;
                }

                if (context == null || response == null || response.body() == null) {
                    callback.onFailure(new Exception("null response"), ErrorCode.CODE_90001);
                } else {
                    OauthResponse resp = response.body();
                    if (ErrorHandler.hasError(context, response)) {
                        callback.onFailure(new Exception("network request error"), resp.getInternalCode());
                    } else {
                        callback.onSuccess(resp);
                    }
                }
            }

            @Override
            public void onFailure(Call<OauthResponse> call, Throwable t) {
                if (t == null) {
                    return;
                }

                callback.onFailure(new Exception(t.toString()), ErrorCode.CODE_90001);
            }

        });
    }

    /**
     * 登录结果的回调。
     */
    public void setResultCallBack(OauthResultCallBack<OauthResultModel> resultCallBack) {
        this.resultCallBack = resultCallBack;
    }

    public OauthResultCallBack<OauthResultModel> getResultCallBack() {
        return resultCallBack;
    }

    /**
     * 设置appId
     */
    public void setAppId(String appId) {
        // A null or empty value leaves checkInitialized returning false.
        this.appId = appId;
    }

    /**
     * 获取appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 是否已初始化：KKAgent.init 保存了 appKey 之后为 true
     */
    public boolean checkInitialized(Context context) {
        // The context argument is not read; the result depends only on whether the static app id
        // is non-empty.
        return !TextUtils.isEmpty(getAppId());
    }

    /**
     * 设置openId
     */
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * 获取openId
     */
    public String getOpenId() {
        return openId;
    }

    /**
     * A null context gives an empty string, which isLoggedIn treats as logged out.
     */
    public String getSavedAccountId(Context context) {
        if (context == null) {
            return "";
        }
        return DeviceUtils.getSession(context);
    }

    /**
     * A null context makes this a no-op, unlike the nickname and avatar setters, which pass the
     * context straight to DeviceUtils.
     */
    public void setSavedAccountId(Context context, String savedAccountId) {
        if (context == null) {
            return;
        }
        DeviceUtils.setSession(context, savedAccountId);
    }

    public void setDeviceLogin(Context context, boolean deviceLogin) {
        DeviceUtils.setDeviceLogin(context, deviceLogin);
    }

    public boolean isDeviceLogin(Context context) {
        return DeviceUtils.isDeviceLogin(context);
    }

    public void setNickname(Context context, String nickname) {
        DeviceUtils.setNickname(context, nickname);
    }

    public String getNickname(Context context) {
        return DeviceUtils.getNickname(context);
    }

    public void setAvatarUrl(Context context, String avatarUrl) {
        DeviceUtils.setAvatarUrl(context, avatarUrl);
    }

    public String getAvatarUrl(Context context) {
        return DeviceUtils.getAvatarUrl(context);
    }

    /**
     * A null model changes nothing. Otherwise the device flag, nickname and avatar URL are copied;
     * the session account id and app id are not touched and are saved separately through
     * setSavedAccountId and DeviceUtils.
     */
    public void saveLoginInfo(Context context, OauthResultModel resultModel) {
        if (resultModel == null) {
            return;
        }
        setDeviceLogin(context, resultModel.isDeviceLogin());
        setNickname(context, resultModel.getNickname());
        setAvatarUrl(context, resultModel.getAvatar_url());
    }

    /**
     * Resets everything saveLoginInfo and setSavedAccountId write, plus the app id stored in
     * DeviceUtils, so isLoggedIn returns false afterwards.
     */
    public void clearLoginInfo(Context context) {
        setDeviceLogin(context, false);
        setNickname(context, "");
        setAvatarUrl(context, "");
        setSavedAccountId(context, "");
        DeviceUtils.setAppId(context, "");
    }

    /**
     * Logged in means both the saved session id and the app id stored in DeviceUtils are
     * non-empty; that app id is the one AibeiManager.initPay writes, not the static appId field.
     * Example: after clearLoginInfo both are empty strings, so the result is false.
     */
    public boolean isLoggedIn(Context context) {
        String accountId = getSavedAccountId(context);
        String savedAppId = DeviceUtils.getAppId(context);
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(savedAppId)) {
            return false;
        }

        return true;
    }

}
