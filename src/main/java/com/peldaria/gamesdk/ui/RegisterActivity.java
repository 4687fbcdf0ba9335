/*
 * Runs the phone-number registration screen: the user asks for an SMS verification code, types it
 * together with a password, and the screen exchanges the code for a verify token before creating
 * the account. Clicks are routed through onClick to the code request or to the register chain, and
 * the register chain calls verifySmsCode and then, from its success callback, register. A Handler
 * on the main looper ticks a countdown that keeps the get-code button disabled while it runs.
 * Network callbacks return early once the activity is invalid, so they do not touch views after it
 * has gone.
 */
package com.peldaria.gamesdk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.RegisterResponse;
import com.peldaria.gamesdk.rest.model.api.VeryfyCodeResponse;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.ErrorHandler;
import com.peldaria.gamesdk.util.Logger;
import com.peldaria.gamesdk.util.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance serves both the code request and the registration, and keeps the countdown state
 * and the last verify token in fields between clicks.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code for one countdown tick. onDestroy and startCountDown use the same code to
     * remove pending ticks.
     */
    private static final int REFRESH_TIME_SECEND = 1001;

    /**
     * Value the countdown starts from. Each tick is posted 1000 ms after the last one, so the
     * count runs about one second per unit.
     */
    private static final int TIME_TITLE_SECOND = 60;

    private ImageView mBackView;

    private EditText mPhoneNumView;

    private TextView mGetVerifyCodeView;

    private EditText mVerifyCodeView;

    private EditText mPwdView;

    private TextView mRegisterView;

    private TextView mUserAgreementView;

    /**
     * 验证token
     */
    private String mVerifyToken;

    /**
     * Created in onCreate before any click can start a countdown. It is bound to the main looper,
     * so its ticks may change views directly.
     */
    private CountDownHandler mHandler;

    /**
     * Seconds still to wait before another code may be requested. Only minusSecond lowers it and
     * only startCountDown resets it, and it never drops below zero.
     */
    private int mCurrentSecondLeft = TIME_TITLE_SECOND;

    /**
     * Starts this screen with no extras. Everything it needs is typed in by the user.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_register_activity"));
        // The handler must exist before initViews wires the click listeners, because a get-code
        // click can lead to startCountDown, which uses it.
        mHandler = new CountDownHandler(getMainLooper());
        initViews();
    }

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
        // Drops any pending tick so that the handler does not update mGetVerifyCodeView after the
        // activity is destroyed.
        mHandler.removeMessages(REFRESH_TIME_SECEND);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.debug("RegisterActivity onBackPressed");
        super.onBackPressed();
    }

    /**
     * Views are looked up by resource name through ResourceHelper, so each name must match an id
     * in the kk_gamesdk_register_activity layout. All four clickable views share this activity as
     * their listener.
     */
    private void initViews() {
        mBackView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_register_back_view"));
        mPhoneNumView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_phone_num_veiw"));
        mGetVerifyCodeView = findViewById(ResourceHelper.getViewId(this,
                "kk_gamesdk_press_phone_verify_code_veiw"));
        mVerifyCodeView = findViewById(ResourceHelper.getViewId(this,
                "kk_gamesdk_phone_verify_code_view"));
        mPwdView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_phone_pwd_view"));
        mRegisterView = findViewById(ResourceHelper.getViewId(this,
                "kk_gamesdk_phone_register_result_view"));
        mUserAgreementView = findViewById(ResourceHelper.getViewId(this,
                "kk_gamesdk_click_user_agreement_view"));

        mBackView.setOnClickListener(this);
        mGetVerifyCodeView.setOnClickListener(this);
        mRegisterView.setOnClickListener(this);
        mUserAgreementView.setOnClickListener(this);

        // Starts with no token. verifyTokenAndRegister fills it from a successful verification and
        // clears it again on a null body or a failed call.
        mVerifyToken = "";
    }

    /**
     * The ids are resolved by name on every click and compared in turn. A view whose id matches
     * none of the four names is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getViewId(this, "kk_gamesdk_register_back_view")) {
            back();
        } else if (id == ResourceHelper.getViewId(this, "kk_gamesdk_press_phone_verify_code_veiw")) {
            getVerifyCode();
        } else if (id == ResourceHelper.getViewId(this, "kk_gamesdk_phone_register_result_view")) {
            verifyTokenAndRegister();
        } else if (id == ResourceHelper.getViewId(this, "kk_gamesdk_click_user_agreement_view")) {
            userAgreement();
        }
    }

    /**
     * Each tick either ends the countdown or lowers the count by one and posts the next tick.
     * Trace from 60: the tick at 1 s shows 59, the tick at 60 s shows 0, and the tick at 61 s
     * finds zero, re-enables the button and posts nothing more.
     */
    private class CountDownHandler extends Handler {

        public CountDownHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME_SECEND:
                    // Ending the chain here, without posting again, is what stops the ticks. The
                    // button gets back its enabled state, its colour and its original label.
                    if (mCurrentSecondLeft == 0) {
                        mGetVerifyCodeView.setEnabled(true);
                        mGetVerifyCodeView.setTextColor(UiUtils.getColor(RegisterActivity.this,
                                ResourceHelper.getColorId(RegisterActivity.this,
                                        "kk_gamesdk_color_FFFE8500")));
                        mGetVerifyCodeView.setText(ResourceHelper.getString(RegisterActivity.this,
                                "kk_gamesdk_get_verify_code"));
                    } else {
                        minusSecond();
                        sendEmptyMessageDelayed(REFRESH_TIME_SECEND, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Disables the button right away and resets the count to the full value. The first tick then
     * arrives one second later.
     */
    private void startCountDown() {
        mGetVerifyCodeView.setEnabled(false);
        mCurrentSecondLeft = TIME_TITLE_SECOND;
        // A second accepted request restarts the count instead of running a second tick chain.
        mHandler.removeMessages(REFRESH_TIME_SECEND);
        mHandler.sendEmptyMessageDelayed(REFRESH_TIME_SECEND, 1000);
    }

    /**
     * The guard keeps the count from going negative if it is called at zero. Each call shows the
     * new count in the button text with the waiting colour.
     */
    private void minusSecond() {
        if (mCurrentSecondLeft > 0) {
            mCurrentSecondLeft--;
            mGetVerifyCodeView.setText("(" + mCurrentSecondLeft + ")秒后重新获取");
            mGetVerifyCodeView.setTextColor(UiUtils.getColor(this,
                    ResourceHelper.getColorId(RegisterActivity.this, "kk_gamesdk_color_FFCCCCCC")));
        }
    }

    private void back() {
        finish();
    }

    /**
     * Shows progress, checks the phone number locally, and requests a code. The countdown starts
     * only after the server accepts the request.
     */
    private void getVerifyCode() {
        Logger.debug("RegisterActivity getVerifyCode");
        showProgress(this, "kk_gamesdk_toast_get_verifycode");
        String phoneNum = "";
        // A number whose length is not exactly 11 is rejected without a request, for example 10
        // digits. When getText returns null the check is skipped and phoneNum stays the empty
        // string.
        if (mPhoneNumView.getText() != null) {
            phoneNum = mPhoneNumView.getText().toString();
            if (phoneNum.length() != 11) {
                dismissProgress();
                UiUtils.showToast(RegisterActivity.this, ResourceHelper.getString(this,
                        "kk_gamesdk_login_toast_invalid_phone_num"));
                return;
            }
        }
        // The app id comes from SdkManager, so it has to be set before the user can request a
        // code.
        NetworkAgent.getInstance().requestSmsCodeType2(SdkManager.getInstance().getAppId(), phoneNum,
                new Callback<EmptyDataResponse>() {

                    @Override
                    public void onResponse(Call<EmptyDataResponse> call,
                            Response<EmptyDataResponse> response) {
                        // If the activity has been finished or destroyed meanwhile, the response
                        // is dropped, including the progress dismissal.
                        if (AppUtils.isActivityInvalid(RegisterActivity.this)) {
                            return;
                        }
                        dismissProgress();
                        // The countdown starts only when hasError returns false. A null
                        // response just dismisses the progress.
                        if (response != null && !ErrorHandler.hasError(RegisterActivity.this, response)) {
                            startCountDown();
                        }
                    }

                    @Override
                    public void onFailure(Call<EmptyDataResponse> call, Throwable t) {
                        if (AppUtils.isActivityInvalid(RegisterActivity.this)) {
                            return;
                        }
                        dismissProgress();
                        ErrorHandler.showBadRequest(RegisterActivity.this);
                    }
                });
    }

    /**
     * First step of registration. The progress shown here stays up across the verify call, and
     * register or one of the failure branches dismisses it.
     */
    private void verifyTokenAndRegister() {
        Logger.debug("RegisterActivity verifyTokenAndRegister");

        showProgress(this, "kk_gamesdk_toast_register");

        String phoneNum = "";
        if (mPhoneNumView.getText() != null) {
            phoneNum = mPhoneNumView.getText().toString();
            if (phoneNum.length() != 11) {
                dismissProgress();
                UiUtils.showToast(RegisterActivity.this, ResourceHelper.getString(this,
                        "kk_gamesdk_login_toast_invalid_phone_num"));
                return;
            }
        }

        // The code is sent as typed, with no length check. The server's verdict decides whether
        // the chain goes on.
        String verifyCode = "";
        if (mVerifyCodeView.getText() != null) {
            verifyCode = mVerifyCodeView.getText().toString();
        }

        NetworkAgent.getInstance().verifySmsCode(SdkManager.getInstance().getAppId(), phoneNum, verifyCode,
                new Callback<VeryfyCodeResponse>() {

                    @Override
                    public void onResponse(Call<VeryfyCodeResponse> call,
                            Response<VeryfyCodeResponse> response) {
                        if (AppUtils.isActivityInvalid(RegisterActivity.this)) {
                            return;
                        }
                        // On an error the progress is dismissed here, because register is never
                        // reached. Reporting the error is left to ErrorHandler.hasError.
                        if (response != null && !ErrorHandler.hasError(RegisterActivity.this, response)) {
                            VeryfyCodeResponse veryfyCodeResponse = response.body();
                            if (veryfyCodeResponse == null) {
                                mVerifyToken = "";
                                dismissProgress();
                                return;
                            }
                            // The token is kept in the field and also passed directly, so register
                            // uses the value from this response.
                            mVerifyToken = veryfyCodeResponse.getVerify_token();
                            register(mVerifyToken);
                        } else {
                            dismissProgress();
                        }
                    }

                    @Override
                    public void onFailure(Call<VeryfyCodeResponse> call, Throwable t) {
                        if (AppUtils.isActivityInvalid(RegisterActivity.this)) {
                            return;
                        }
                        dismissProgress();
                        ErrorHandler.showBadRequest(RegisterActivity.this);
                        mVerifyToken = "";
                    }
                });
    }

    /**
     * Runs only from the verify success path, while the progress from verifyTokenAndRegister is
     * still showing. Every early return therefore dismisses that progress itself.
     */
    private void register(String verifyToken) {
        Logger.debug("RegisterActivity register");

        String phoneNum = "";
        if (mPhoneNumView.getText() != null) {
            phoneNum = mPhoneNumView.getText().toString();
            if (phoneNum.length() != 11) {
                dismissProgress();
                UiUtils.showToast(RegisterActivity.this, ResourceHelper.getString(this,
                        "kk_gamesdk_login_toast_invalid_phone_num"));
                return;
            }
        }

        // The password must be 8 to 30 characters long: 7 characters fails the minimum check, 31
        // fails the maximum check, and 8 or 30 pass.
        String pwd = "";
        if (mPwdView.getText() != null) {
            pwd = mPwdView.getText().toString();
            if (pwd.length() < 8) {
                dismissProgress();
                UiUtils.showToast(RegisterActivity.this, ResourceHelper.getString(this,
                        "kk_gamesdk_login_toast_pwd_min_length_error"));
                return;
            } else if (pwd.length() > 30) {
                dismissProgress();
                UiUtils.showToast(RegisterActivity.this, ResourceHelper.getString(this,
                        "kk_gamesdk_login_toast_pwd_max_length_error"));
                return;
            }
        }

        // Sends the phone number, the verify token from the verify step and the password. The code
        // itself is not sent again.
        NetworkAgent.getInstance().register(SdkManager.getInstance().getAppId(), phoneNum, verifyToken, pwd,
                new Callback<RegisterResponse>() {

                    @Override
                    public void onResponse(Call<RegisterResponse> call,
                            Response<RegisterResponse> response) {
                        if (AppUtils.isActivityInvalid(RegisterActivity.this)) {
                            return;
                        }
                        dismissProgress();
                        if (response != null && !ErrorHandler.hasError(RegisterActivity.this, response)) {
                            // After a successful registration the user is sent to LoginActivity
                            // and this screen closes. A failed registration leaves the screen open
                            // for another try.
                            LoginActivity.startActivity(RegisterActivity.this);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterResponse> call, Throwable t) {
                        if (AppUtils.isActivityInvalid(RegisterActivity.this)) {
                            return;
                        }
                        dismissProgress();
                        ErrorHandler.showBadRequest(RegisterActivity.this);
                    }
                });
    }

    /**
     * Opens the agreement page, built from NetworkAgent.WEBSITE_URL, in WebviewActivity with a
     * localized title.
     */
    private void userAgreement() {
        Logger.debug("RegisterActivity userAgreement");
        WebviewActivity.startWebviewActivity(this, NetworkAgent.WEBSITE_URL + "anim/protocol.html",
                ResourceHelper.getString(this, "kk_gamesdk_user_agreement_title"));
    }
}
