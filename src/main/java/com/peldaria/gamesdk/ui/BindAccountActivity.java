/*
 * First step of binding an account to a phone number: the user requests an SMS code for the typed
 * number, then submits the code for verification. An accepted code request starts a sixty-second
 * countdown driven by a main-looper Handler that re-arms itself every second while the request
 * view stays disabled. An accepted verification passes the phone number, the open id from the
 * launching intent, the registration flag and the verify token to BindAccountPwdActivity, then
 * closes this screen.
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

import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.util.ErrorHandler;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.Logger;
import com.peldaria.gamesdk.util.UiUtils;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.VeryfyCodeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BindAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys shared with BindAccountPwdActivity. Only KEY_OPENID is set when this
     * screen is launched; the other three are filled when the password screen is started.
     */
    public static final String KEY_PHONE_NUM = "key_bind_account_phone_num";
    public static final String KEY_OPENID = "key_bind_account_open_id";
    public static final String KEY_IS_REGISTER = "key_is_register";
    public static final String KEY_VERIFY_TOKEN = "key_verify_token";

    /**
     * Message code for one countdown tick, and the countdown length in seconds.
     */
    private static final int REFRESH_TIME_SECEND = 1001;
    private static final int TIME_TITLE_SECOND = 60;

    private CountDownHandler mHandler;

    private EditText mPhoneView;
    private EditText mVerfyCodeView;
    private ImageView mBackView;
    private TextView mGetVerifyCodeView;
    private TextView mNextStepView;

    /**
     * Launches this screen carrying only the open id, which nextStep later reads back from the
     * intent.
     */
    public static final void startActivity(Context context, String openId) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        intent.putExtra(KEY_OPENID, openId);
        context.startActivity(intent);
    }

    /**
     * Seconds left before a new code may be requested. startCountDown resets it to the full
     * length, and each tick lowers it by one.
     */
    private int mCurrentSecondLeft = TIME_TITLE_SECOND;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and view ids are looked up by resource name through ResourceHelper, so the layout
        // must define every name used here and in onClick.
        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_bind_account_activity"));

        mHandler = new CountDownHandler(getMainLooper());
        mVerfyCodeView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_bind_phone_verify_code_view"));
        mPhoneView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_bind_phone_num_veiw"));
        mBackView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_bind_back_view"));
        mGetVerifyCodeView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_press_bind_phone_verify_code_veiw"));
        mNextStepView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_bind_next_step"));

        mBackView.setOnClickListener(this);
        mGetVerifyCodeView.setOnClickListener(this);
        mNextStepView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Logger.debug("BindAccountActivity onBackPressed");
        back();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Ids are resolved again on every click and compared with the clicked view's id. A click
        // on any other view does nothing.
        if (viewId == ResourceHelper.getViewId(this, "kk_gamesdk_bind_back_view")) {
            back();
        } else if (viewId == ResourceHelper.getViewId(this, "kk_gamesdk_press_bind_phone_verify_code_veiw")) {
            getVerifyCode();
        } else if (viewId == ResourceHelper.getViewId(this, "kk_gamesdk_bind_next_step")) {
            nextStep();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("BindAccountActivity onDestroy");

        // Dropping pending ticks keeps the handler from updating the views of a destroyed
        // activity.
        mHandler.removeMessages(REFRESH_TIME_SECEND);
        super.onDestroy();
    }

    /**
     * Called only after a code request is accepted. It disables the request view and schedules the
     * first tick one second later.
     */
    private void startCountDown() {
        Logger.debug("handleMessage startCountDown");
        mGetVerifyCodeView.setEnabled(false);
        mCurrentSecondLeft = TIME_TITLE_SECOND;
        // A second accepted request restarts the count instead of running a second tick chain.
        mHandler.removeMessages(REFRESH_TIME_SECEND);
        mHandler.sendEmptyMessageDelayed(REFRESH_TIME_SECEND, 1000);
    }

    /**
     * Decrements the counter and shows the remaining seconds in gray on the request view, so the
     * first tick shows 59.
     */
    private void minusSecond() {
        if (mCurrentSecondLeft > 0) {
            mCurrentSecondLeft--;
            mGetVerifyCodeView.setText("(" + mCurrentSecondLeft + ")秒后重新获取");
            mGetVerifyCodeView.setTextColor(
                    UiUtils.getColor(this,
                            ResourceHelper.getColorId(this, "kk_gamesdk_color_FFCCCCCC")));
        }
    }

    private class CountDownHandler extends Handler {

        public CountDownHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("handleMessage " + msg.what);
            switch (msg.what) {
                case REFRESH_TIME_SECEND: {
                    // Trace from 60: each tick before zero decrements and re-arms, so the view
                    // reads 59 after one second and 0 after sixty. The tick at about sixty-one
                    // seconds finds zero, re-enables the view, restores its orange color and
                    // default text, and schedules nothing further.
                    if (mCurrentSecondLeft == 0) {
                        mGetVerifyCodeView.setEnabled(true);
                        mGetVerifyCodeView
                                .setTextColor(UiUtils.getColor(
                                        BindAccountActivity.this,
                                        ResourceHelper.getColorId(
                                                BindAccountActivity.this,
                                                "kk_gamesdk_color_FFFE8500")));
                        mGetVerifyCodeView.setText(ResourceHelper.
                                getString(BindAccountActivity.this, "kk_gamesdk_get_verify_code"));
                    } else {
                        minusSecond();
                        sendEmptyMessageDelayed(REFRESH_TIME_SECEND, 1000);
                    }

                }
                break;
                default:
                    break;
            }
        }
    }

    private void back() {
        Logger.debug("BindAccountActivity back");
        finish();
    }

    /**
     * Requests an SMS code for the phone number exactly as typed, which may be empty.
     */
    private void getVerifyCode() {
        Logger.debug("BindAccountActivity getVerifyCode");
        showProgress(this, "kk_gamesdk_toast_get_verifycode");

        String phoneNum = "";

        if (mPhoneView.getText() != null) {
            phoneNum = mPhoneView.getText().toString();
        }

        NetworkAgent.getInstance().requestSmsCodeType4(SdkManager.getInstance().getAppId(), phoneNum,
                new Callback<EmptyDataResponse>() {
                    @Override
                    public void onResponse(Call<EmptyDataResponse> call, Response<EmptyDataResponse> response) {
                        // When AppUtils reports the activity invalid, the callback returns before
                        // touching any view or the progress dialog.
                        if (AppUtils.isActivityInvalid(BindAccountActivity.this)) {
                            return;
                        }
                        BindAccountActivity.this.dismissProgress();
                        // A null response only dismisses the progress. When ErrorHandler.hasError
                        // reports an error the callback stops there, so the countdown starts only
                        // for an accepted response.
                        if (response != null) {
                            if (ErrorHandler.hasError(BindAccountActivity.this, response)) {
                                return;
                            }
                            startCountDown();
                        }
                    }

                    // On a transport failure the progress is dismissed and
                    // ErrorHandler.showBadRequest is called. The request view was never disabled,
                    // so another try is possible.
                    @Override
                    public void onFailure(Call<EmptyDataResponse> call, Throwable t) {
                        if (AppUtils.isActivityInvalid(BindAccountActivity.this)) {
                            return;
                        }
                        BindAccountActivity.this.dismissProgress();
                        ErrorHandler.showBadRequest(BindAccountActivity.this);
                    }
                });
    }

    /**
     * Verifies the typed code against the typed phone number and, on success, moves on to the
     * password step.
     */
    private void nextStep() {
        Logger.debug("BindAccountActivity nextStep");
        showProgress(this, "kk_gamesdk_toast_verify_verifycode");

        String phoneNum = "";

        if (mPhoneView.getText() != null) {
            phoneNum = mPhoneView.getText().toString();
        }

        String openId = "";
        if (getIntent() != null) {
            // getStringExtra returns null when the extra is absent, so openId may end up null
            // rather than empty.
            openId = getIntent().getStringExtra(KEY_OPENID);
        }

        // phoneNum and openId are reassigned above, so final copies are needed for use inside the
        // anonymous callback.
        final String phoneCopy = phoneNum;
        final String openIdCopy = openId;

        String verifyCode = "";
        if (mVerfyCodeView.getText() != null) {
            verifyCode = mVerfyCodeView.getText().toString();
        }

        NetworkAgent.getInstance().verifySmsCode(SdkManager.getInstance().getAppId(), phoneNum,
                verifyCode, new Callback<VeryfyCodeResponse>() {
                    @Override
                    public void onResponse(Call<VeryfyCodeResponse> call, Response<VeryfyCodeResponse> response) {
                        if (AppUtils.isActivityInvalid(BindAccountActivity.this)) {
                            return;
                        }
                        BindAccountActivity.this.dismissProgress();
                        if (response != null) {
                            if (ErrorHandler.hasError(BindAccountActivity.this, response)) {
                                return;
                            }
                            VeryfyCodeResponse reponse = response.body();
                            // Without a body there is no registration flag or token to pass on, so
                            // the screen stays open with the progress already dismissed.
                            if (reponse == null) {
                                return;
                            }
                            // is_register and the verify token from the response travel on as
                            // extras. BindAccountPwdActivity reads the flag to choose its
                            // description text and sends the token with the bind request.
                            BindAccountPwdActivity.startActivity(BindAccountActivity.this, phoneCopy, openIdCopy,
                                    reponse.is_register(), reponse.getVerify_token());
                            // Because this screen finishes, backing out of the password screen
                            // does not return here.
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<VeryfyCodeResponse> call, Throwable t) {
                        if (AppUtils.isActivityInvalid(BindAccountActivity.this)) {
                            return;
                        }
                        BindAccountActivity.this.dismissProgress();
                        ErrorHandler.showBadRequest(BindAccountActivity.this);
                    }
                });
    }
}
