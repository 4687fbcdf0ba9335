/*
 * Second step of binding: the user enters a password, and it is sent together with the phone
 * number, open id and verify token received as intent extras. Once the server accepts the bind,
 * the device-login flag is cleared and an account login runs. A successful login broadcasts a
 * finish action, reports and saves the new account, initializes payment and closes this screen. A
 * failed login reports the failure, clears the stored login and restarts LoginActivity. The
 * registration flag only selects the description text.
 */
package com.peldaria.gamesdk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.account.LoginCallback;
import com.peldaria.gamesdk.account.LoginType;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.pay.AibeiManager;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.ErrorHandler;
import com.peldaria.gamesdk.util.Logger;
import com.peldaria.gamesdk.util.UiUtils;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BindAccountPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once in onCreate from KEY_IS_REGISTER, defaulting to false, and used only to choose the
     * description text.
     */
    private boolean isRegister;
    private EditText mPwdView;

    private TextView mDescView;

    private ImageView mBackView;
    private TextView mBindView;
    private TextView mForgetPwdView;

    /**
     * Builds the intent with the extra keys defined in BindAccountActivity; onCreate, bindAccount
     * and forgetPwd read them back here.
     */
    public static void startActivity(Context context, String phoneNum,
                                     String openId, boolean isRegister, String verifyToken) {
        Intent intent = new Intent(context, BindAccountPwdActivity.class);
        intent.putExtra(BindAccountActivity.KEY_PHONE_NUM, phoneNum);
        intent.putExtra(BindAccountActivity.KEY_OPENID, openId);
        intent.putExtra(BindAccountActivity.KEY_IS_REGISTER, isRegister);
        intent.putExtra(BindAccountActivity.KEY_VERIFY_TOKEN, verifyToken);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_bind_account_pwd_activity"));
        mPwdView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_edit_bind_pwd_view"));
        mDescView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_bind_account_pwd_view"));

        mBackView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_bind_pwd_back_view"));
        mBindView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_do_bind_view"));
        mForgetPwdView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_forget_pwd_view"));

        mBackView.setOnClickListener(this);
        mBindView.setOnClickListener(this);
        mForgetPwdView.setOnClickListener(this);

        if (getIntent() != null) {
            isRegister = getIntent().getBooleanExtra(BindAccountActivity.KEY_IS_REGISTER, false);
        }

        // A true flag selects the kk_gamesdk_bind_account_already string; false, or a missing
        // extra, selects the kk_gamesdk_bind_account_never one.
        String descString = isRegister ? ResourceHelper.getString(this, "kk_gamesdk_bind_account_already")
                : ResourceHelper.getString(this, "kk_gamesdk_bind_account_never");
        mDescView.setText(descString);
    }

    @Override
    public void onBackPressed() {
        Logger.debug("BindAccountPwdActivity onBackPressed");
        back();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ResourceHelper.getViewId(this, "kk_gamesdk_bind_pwd_back_view")) {
            back();
        } else if (viewId == ResourceHelper.getViewId(this, "kk_gamesdk_do_bind_view")) {
            bindAccount();
        } else if (viewId == ResourceHelper.getViewId(this, "kk_gamesdk_forget_pwd_view")) {
            forgetPwd();
        }
    }

    private void back() {
        Logger.debug("BindAccountPwdActivity back");
        finish();
    }

    /**
     * Sends the bind request and, once it is accepted, chains into a login. The progress opened
     * here stays up through both requests and is dismissed on each ending branch where the
     * activity is still valid.
     */
    private void bindAccount() {
        Logger.debug("BindAccountPwdActivity bindAccount");

        showProgress(this, "kk_gamesdk_toast_bind_account");

        String phoneNum = "";

        // Each extra is read with getStringExtra, so a missing one arrives as null and not as the
        // empty default.
        if (getIntent() != null) {
            phoneNum = getIntent().getStringExtra(BindAccountActivity.KEY_PHONE_NUM);
        }

        String openId = "";

        if (getIntent() != null) {
            openId = getIntent().getStringExtra(BindAccountActivity.KEY_OPENID);
        }

        String verfyToken = "";

        if (getIntent() != null) {
            verfyToken = getIntent().getStringExtra(BindAccountActivity.KEY_VERIFY_TOKEN);
        }

        String password = "";
        if (mPwdView.getText() != null) {
            password = mPwdView.getText().toString();
        }

        // The app id comes from SdkManager, the phone number, open id and verify token come from
        // the previous step, and the password comes from the field.
        NetworkAgent.getInstance().bindAccount(SdkManager.getInstance().getAppId(), phoneNum, openId, verfyToken, password,
                new Callback<EmptyDataResponse>() {
                    @Override
                    public void onResponse(Call<EmptyDataResponse> call,
                                           Response<EmptyDataResponse> response) {
                        // If AppUtils reports the activity invalid, the callback stops before any
                        // view, progress or login work.
                        if (AppUtils.isActivityInvalid(BindAccountPwdActivity.this)) {
                            return;
                        }
                        if (response != null) {
                            // Progress is dismissed only on branches that end here, because an
                            // accepted bind keeps it shown during the login that follows.
                            if (ErrorHandler.hasError(BindAccountPwdActivity.this, response)) {
                                BindAccountPwdActivity.this.dismissProgress();
                                return;
                            }
                            // Login state is reset before login starts the KK account login.
                            SdkManager.getInstance().setDeviceLogin(BindAccountPwdActivity.this, false);
                            // The login runs as LoginType.KK_ACCOUNT, and its callbacks decide
                            // what is saved and where the user goes next.
                            SdkManager.getInstance().login(BindAccountPwdActivity.this, LoginType.KK_ACCOUNT,
                                    new LoginCallback<OauthResponse>() {
                                        @Override
                                        public void onSuccess(OauthResponse response) {
                                            if (AppUtils.isActivityInvalid(BindAccountPwdActivity.this)) {
                                                return;
                                            }

                                            // Broadcasts the finish action defined by
                                            // ResumeDeviceAccountActivity before the account is
                                            // reported and saved.
                                            sendBroadcast(new Intent(ResumeDeviceAccountActivity.ACTION_FINISH_SELF));

                                            // The account is saved even when no account listener
                                            // is set.
                                            OauthResultModel model = OauthResultModel.toOauthModel(response, false);

                                            if (SdkManager.getInstance().getResultCallBack() != null) {
                                                SdkManager.getInstance().getResultCallBack().onAddAccount(model);
                                            }

                                            SdkManager.getInstance().saveLoginInfo(BindAccountPwdActivity.this, model);
                                            // Payment is initialized with the aibei app id carried
                                            // in the login response, after the login info is
                                            // saved.
                                            AibeiManager.getInstance().initPay(BindAccountPwdActivity.this, response.getAibei_app_id());

                                            // The progress is dismissed and the success toast
                                            // shown only after saving and payment setup; then the
                                            // screen closes.
                                            BindAccountPwdActivity.this.dismissProgress();
                                            UiUtils.showToast(BindAccountPwdActivity.this,
                                                    ResourceHelper.getString(BindAccountPwdActivity.this,
                                                            "kk_gamesdk_toast_bind_account_sucess"));
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(Exception error, int errorCode) {
                                            // The host's failure callback runs before the validity
                                            // check, so the host is notified even when this
                                            // activity is no longer valid.
                                            if (SdkManager.getInstance().getResultCallBack() != null) {
                                                SdkManager.getInstance().getResultCallBack().onFailure(error, errorCode);
                                            }

                                            if (AppUtils.isActivityInvalid(BindAccountPwdActivity.this)) {
                                                return;
                                            }
                                            ErrorHandler.showBadRequest(BindAccountPwdActivity.this);
                                            BindAccountPwdActivity.this.dismissProgress();

                                            // After a failed login the host gets onRemoveAccount,
                                            // the stored login info is cleared, and LoginActivity
                                            // is started before this screen finishes.
                                            if (SdkManager.getInstance().getResultCallBack() != null) {
                                                SdkManager.getInstance().getResultCallBack().onRemoveAccount();
                                            }

                                            SdkManager.getInstance().clearLoginInfo(BindAccountPwdActivity.this);

                                            LoginActivity.startActivity(BindAccountPwdActivity.this);
                                            finish();
                                        }
                                    });
                        } else {
                            // A null bind response ends the flow with only the progress dismissed.
                            BindAccountPwdActivity.this.dismissProgress();
                        }
                    }

                    // A transport failure of the bind request dismisses the progress and calls
                    // ErrorHandler.showBadRequest, and no login is attempted.
                    @Override
                    public void onFailure(Call<EmptyDataResponse> call, Throwable t) {
                        if (AppUtils.isActivityInvalid(BindAccountPwdActivity.this)) {
                            return;
                        }
                        BindAccountPwdActivity.this.dismissProgress();
                        ErrorHandler.showBadRequest(BindAccountPwdActivity.this);
                    }
                });
    }

    /**
     * Opens ForgetPwdActivity in its FROM_BIND mode with the same open id, then finishes this
     * screen.
     */
    private void forgetPwd() {
        String openId = "";
        if (getIntent() != null) {
            openId = getIntent().getStringExtra(BindAccountActivity.KEY_OPENID);
        }
        ForgetPwdActivity.startActivity(this, ForgetPwdActivity.FROM_BIND, openId);
        finish();
    }
}
