/*
 * Shows the SDK login screen with account login, device login, signup, forgot-password and exit
 * actions. Account login checks the phone and password lengths locally, then calls
 * SdkManager.updateAccount, and only if that succeeds calls SdkManager.login with the account
 * type. Device login calls login directly with the device type. Both success paths then run the
 * same steps: build an OauthResultModel, hand it to the host callback taken from SdkManager,
 * identify and track the user, report the login, save the login info, initialise payment and
 * finish. Failures reach the host's onFailure, and exit or back reports onCancel.
 */
package com.peldaria.gamesdk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldaria.gamesdk.OauthResultCallBack;
import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.account.LoginCallback;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.account.LoginType;
import com.peldaria.gamesdk.pay.AibeiManager;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.Logger;
import com.peldaria.gamesdk.util.UiUtils;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;
import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.core.SensorsTracker;
import com.peldaria.gamesdk.tracker.entity.LoginModel;
import com.peldaria.gamesdk.tracker.entity.NewUserModel;
import com.peldaria.gamesdk.tracker.entity.ProfileSetModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_login_activity"));
        initView();
    }

    private EditText mAccountEditView;
    private EditText mPwdEditView;
    private TextView mAccountLoginView;
    private TextView mAccountSignupView;
    private TextView mDeviceLoginView;
    private RelativeLayout mExitView;
    private TextView mForgetPwd;
    private void initView() {
        mAccountEditView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_login"));
        mPwdEditView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_pwd"));
        mAccountLoginView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_login_btn"));
        mAccountSignupView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_signup_btn"));
        mDeviceLoginView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_device_login_btn"));
        mExitView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_login_exit_view"));
        mForgetPwd = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_forget_pwd_btn"));

        mAccountLoginView.setOnClickListener(this);
        mAccountSignupView.setOnClickListener(this);
        mDeviceLoginView.setOnClickListener(this);
        mExitView.setOnClickListener(this);
        mForgetPwd.setOnClickListener(this);
        // The host callback is read once here. When it is null, the host notifications are skipped
        // but tracking, saving and payment setup still run.
        mOauthCallBack = SdkManager.getInstance().getResultCallBack();
    }

    /**
     * May be null, and every use of it below checks for null first.
     */
    OauthResultCallBack<OauthResultModel> mOauthCallBack;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.debug("LoginActivity onBackPressed");
        dismissProgress();
        exit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getViewId(this,"kk_gamesdk_login_btn")) {
            accountLogin();
        } else if (id == ResourceHelper.getViewId(this,"kk_gamesdk_signup_btn")) {
            signup();
        } else if (id == ResourceHelper.getViewId(this,"kk_gamesdk_device_login_btn")) {
            deviceLogin();
        } else if (id == ResourceHelper.getViewId(this,"kk_gamesdk_login_exit_view")) {
            exit();
        } else if (id == ResourceHelper.getViewId(this,"kk_gamesdk_forget_pwd_btn")) {
            forgetPwd();
        }
    }

    private void accountLogin() {
        // The progress dialog is shown before validation, so each failing check below dismisses it
        // before its toast and return.
        showProgress(this, "kk_gamesdk_toast_account_login");
        String phoneNum = "";
        String pwd = "";
        if (mAccountEditView.getText() != null) {
            phoneNum = mAccountEditView.getText().toString();
            // Only the length is checked, and it must be exactly 11 characters. For example, a
            // 10-character entry is rejected, while 11 letters would pass on to the server.
            if (phoneNum.length() != 11) {
                dismissProgress();
                UiUtils.showToast(LoginActivity.this, ResourceHelper.getString(LoginActivity.this,
                        "kk_gamesdk_login_toast_invalid_phone_num"));
                return;
            }
        }
        if (mPwdEditView.getText() != null) {
            pwd = mPwdEditView.getText().toString();

            // The accepted password length is 8 to 30 inclusive. A 7-character password hits the
            // minimum toast and a 31-character one hits the maximum toast.
            if (pwd.length() < 8) {
                dismissProgress();
                UiUtils.showToast(LoginActivity.this, ResourceHelper.getString(LoginActivity.this,
                        "kk_gamesdk_login_toast_pwd_min_length_error"));
                return;
            }
            if (pwd.length() > 30) {
                dismissProgress();
                UiUtils.showToast(LoginActivity.this, ResourceHelper.getString(LoginActivity.this,
                        "kk_gamesdk_login_toast_pwd_max_length_error"));
                return;
            }
        }

        // This is a two-step chain. Login with the account type starts only from updateAccount's
        // onSuccess, and a failure in either step goes to the host's onFailure.
        SdkManager.getInstance().updateAccount(this, phoneNum, pwd, SdkManager.getInstance().getAppId(), new LoginCallback<EmptyDataResponse>() {
            @Override
            public void onSuccess(EmptyDataResponse response) {
                SdkManager.getInstance().login(LoginActivity.this, LoginType.KK_ACCOUNT,
                        new LoginCallback<OauthResponse>() {

                            @Override
                            public void onSuccess(OauthResponse response) {
                                if (AppUtils.isActivityInvalid(LoginActivity.this)) {
                                    return;
                                }

                                // The model is built, tracked and saved even without a host
                                // callback.
                                OauthResultModel oauthModel = OauthResultModel.toOauthModel(response, false);
                                if (mOauthCallBack != null) {
                                    // The host receives the model before tracking and saving. This
                                    // happens even when toOauthModel returns null, since only the
                                    // identify call is guarded.
                                    mOauthCallBack.onAddAccount(oauthModel);
                                }

                                if (oauthModel != null) {
                                    SensorsTracker.getInstance().identify(LoginActivity.this, oauthModel.getOpenId());
                                }
                                trackProfileSet(true);
                                if (response != null) {
                                    // A new account gets the NewUser event before the Login event,
                                    // and both are sent with the registered role here.
                                    if (response.is_new_account()) {
                                        trackNewUser(true);
                                    }
                                    trackLogin(response.is_new_account(), true);
                                    saLogLogin(oauthModel,true, response.is_new_account());
                                }

                                SdkManager.getInstance().saveLoginInfo(LoginActivity.this, oauthModel);

                                // Payment is initialised with the app id carried in the login
                                // response, after the login info has been saved.
                                AibeiManager.getInstance().initPay(LoginActivity.this, response.getAibei_app_id());

                                dismissProgress();
                                finish();
                            }

                            @Override
                            public void onFailure(Exception e, int errorCode) {
                                // The host is told about the failure before the validity check, so
                                // it hears about it even when the activity has already finished.
                                if (mOauthCallBack != null) {
                                    mOauthCallBack.onFailure(e, errorCode);
                                }
                                if (AppUtils.isActivityInvalid(LoginActivity.this)) {
                                    return;
                                }
                                dismissProgress();
                            }
                        });
            }

            @Override
            public void onFailure(Exception e, int errorCode) {
                if (mOauthCallBack != null) {
                    mOauthCallBack.onFailure(e, errorCode);
                }
                if (AppUtils.isActivityInvalid(LoginActivity.this)) {
                    return;
                }
                dismissProgress();
            }
        });
    }

    private void signup() {
        RegisterActivity.startActivity(this);
    }

    private void deviceLogin() {
        showProgress(this, "kk_gamesdk_toast_account_login");
        SdkManager.getInstance().login(this, LoginType.DEVICE_ACCOUNT,
                new LoginCallback<OauthResponse>() {

            @Override
            public void onSuccess(OauthResponse response) {
                if (AppUtils.isActivityInvalid(LoginActivity.this)) {
                    return;
                }

                // The second argument is true here and false on the account path. It is the only
                // difference in how the two paths build the model.
                OauthResultModel oauthModel = OauthResultModel.toOauthModel(response, true);
                if (mOauthCallBack != null) {
                    mOauthCallBack.onAddAccount(oauthModel);
                }

                if (oauthModel != null) {
                    SensorsTracker.getInstance().identify(LoginActivity.this, oauthModel.getOpenId());
                }

                // Passing false records the tourist role, the same mapping trackNewUser,
                // trackLogin and saLogLogin use for device logins.
                trackProfileSet(false);
                if (response != null) {
                    if (response.is_new_account()) {
                        trackNewUser(false);
                    }
                    trackLogin(response.is_new_account(), false);
                    saLogLogin(oauthModel,false, response.is_new_account());
                }

                SdkManager.getInstance().saveLoginInfo(LoginActivity.this, oauthModel);

                AibeiManager.getInstance().initPay(LoginActivity.this, response.getAibei_app_id());

                dismissProgress();
                finish();
            }

            @Override
            public void onFailure(Exception e, int errorCode) {
                if (mOauthCallBack != null) {
                    mOauthCallBack.onFailure(e, errorCode);
                }
                if (AppUtils.isActivityInvalid(LoginActivity.this)) {
                    return;
                }
                dismissProgress();
            }
        });
    }

    private void exit() {
        // The screen finishes first and the host then gets onCancel. Exit does not wait for any
        // running login request.
        finish();
        if (mOauthCallBack != null) {
            mOauthCallBack.onCancel();
        }
    }

    private void forgetPwd() {
        // The login origin makes the reset screen reopen LoginActivity after a successful reset.
        ForgetPwdActivity.startActivity(this, ForgetPwdActivity.FROM_LOGIN);
    }



    final void trackProfileSet(boolean registered) {
        // Sets fields on the model the tracker returns for profile_set and then calls profileSet.
        // A true flag maps to ROLE_REGISTERED and false maps to ROLE_TOURIST.
        ProfileSetModel profileSetModel
                = (ProfileSetModel) SensorsTracker.getInstance().getModel(EventType.profile_set);
        profileSetModel.AppID = SdkManager.getInstance().getAppId();
        profileSetModel.Role = registered ? ProfileSetModel.ROLE_REGISTERED : ProfileSetModel.ROLE_TOURIST;
        SensorsTracker.getInstance().profileSet(this);
    }

    final void trackNewUser(boolean registered) {
        // Fills the NewUser model with the app id and role before calling track for the same event
        // type.
        NewUserModel newUserModel
                = (NewUserModel) SensorsTracker.getInstance().getModel(EventType.NewUser);
        newUserModel.AppID = SdkManager.getInstance().getAppId();
        newUserModel.Role = registered ? NewUserModel.ROLE_REGISTERED : NewUserModel.ROLE_TOURIST;
        SensorsTracker.getInstance().track(this, EventType.NewUser);
    }

    final void trackLogin(boolean firstTimeLogin, boolean registered) {
        // FirstTimeLogin takes the response's new-account flag, and AuthorizeType is always
        // AUTHORIZE_LOGIN for this screen.
        LoginModel loginModel
                = (LoginModel) SensorsTracker.getInstance().getModel(EventType.Login);
        loginModel.AppID = SdkManager.getInstance().getAppId();
        loginModel.Role = registered ? LoginModel.ROLE_REGISTERED : LoginModel.ROLE_TOURIST;
        loginModel.FirstTimeLogin = firstTimeLogin;
        loginModel.AuthorizeType = LoginModel.AUTHORIZE_LOGIN;
        SensorsTracker.getInstance().track(this, EventType.Login);
    }

    final void saLogLogin(OauthResultModel om, boolean isRegistered, boolean isNewUser) {
        // Sends the same role and authorize values as trackLogin to the server. Both callbacks are
        // empty, so the result is ignored and a failure is never retried. Callers invoke this only
        // after checking that the response is non-null.
        NetworkAgent.getInstance().reportSaLogin(SdkManager.getInstance().getAppId(), om.getOpenId(),
                isRegistered ? LoginModel.ROLE_REGISTERED : LoginModel.ROLE_TOURIST, LoginModel.AUTHORIZE_LOGIN,
                isNewUser, new Callback<EmptyDataResponse>() {
                    @Override
                    public void onResponse(Call<EmptyDataResponse> call, Response<EmptyDataResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<EmptyDataResponse> call, Throwable t) {

                    }
                });
    }
}
