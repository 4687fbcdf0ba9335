/*
 * Runs the password-reset screen by reusing the register layout, with the agreement row hidden and
 * the title and submit label replaced. The flow is three requests in a fixed order. First an SMS
 * code is requested for the typed phone number. Then that code is verified to obtain a verify
 * token. Finally the phone, token and new password are sent to reset the password. A main-looper
 * handler runs a 60-second countdown on the code button after each accepted code request. After a
 * successful reset the screen opens login or bind, chosen by the origin extra given to
 * startActivity, and finishes.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.util.ErrorHandler;
import com.peldaria.gamesdk.util.Logger;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.UiUtils;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.VeryfyCodeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Origin codes stored under KEY_FROM. resetPwd reads the extra back with FROM_LOGIN as the
     * default, so an intent without the extra returns to the login screen.
     */
    public static final int FROM_LOGIN = 0;
    public static final int FROM_BIND = 1;
    public static final String KEY_FROM = "key_from";

    public static void startActivity(Context context, int from) {
        Intent intent =  new Intent(context, ForgetPwdActivity.class);
        intent.putExtra(KEY_FROM, from);
        context.startActivity(intent);
    }

    /**
     * Variant for the bind flow. The openId travels under BindAccountActivity's key so that
     * resetPwd can hand it back when it reopens that screen.
     */
    public static void startActivity(Context context, int from, String openId) {
        Intent intent =  new Intent(context, ForgetPwdActivity.class);
        intent.putExtra(KEY_FROM, from);
        intent.putExtra(BindAccountActivity.KEY_OPENID, openId);
        context.startActivity(intent);
    }



    /**
     * REFRESH_TIME_SECEND is the message code of one countdown tick, and TIME_TITLE_SECOND is the
     * count each run starts from.
     */
    private final static int REFRESH_TIME_SECEND = 1001;
    private final static int TIME_TITLE_SECOND = 60;
    /**
     * Shared by startCountDown, minusSecond and the handler. All three run on the main thread
     * because the handler is bound to the main looper.
     */
    private int mCurrentSecondLeft = TIME_TITLE_SECOND;
    private CountDownHandler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_register_activity"));
        // Bound to the main looper so that handleMessage may touch views directly.
        mHandler = new CountDownHandler(getMainLooper());
        initViews();
    }

    private EditText mPwdView;
    private EditText mVeryfyCodeView;
    private EditText mPhoneView;
    private ImageView mBackView;
    private TextView mGetVerifyCodeView;
    private TextView mSubmit;
    private TextView mTitleView;
    private RelativeLayout mUserAgreementView;

    private void initViews() {
        mPwdView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_phone_pwd_view"));
        mVeryfyCodeView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_phone_verify_code_view"));
        mPhoneView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_phone_num_veiw"));
        mBackView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_register_back_view"));
        mGetVerifyCodeView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_press_phone_verify_code_veiw"));
        mSubmit = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_phone_register_result_view"));
        mTitleView = findViewById(ResourceHelper.getViewId(this,"kk_gamesdk_register_desc_view"));
        mUserAgreementView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_user_agreement_view_layout"));
        mUserAgreementView.setVisibility(View.GONE);

        mBackView.setOnClickListener(this);
        mGetVerifyCodeView.setOnClickListener(this);
        mSubmit.setOnClickListener(this);

        mTitleView.setText(ResourceHelper.getString(this, "kk_gamesdk_forget_pwd_desc"));
        mSubmit.setText(ResourceHelper.getString(this, "kk_gamesdk_submit"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are looked up by resource name on every click and compared with the clicked view's
        // id. A view outside these three is ignored.
        if (id == ResourceHelper.getViewId(this,"kk_gamesdk_register_back_view")) {

            back();
        } else if (id == ResourceHelper.getViewId(this,"kk_gamesdk_press_phone_verify_code_veiw")) {
            getVerifyCode();
        } else if (id == ResourceHelper.getViewId(this,"kk_gamesdk_phone_register_result_view")) {
            submit();
        }
    }



    @Override
    protected void onDestroy() {
        // Drops any pending tick, so the handler never updates views of an activity that is
        // already gone.
        mHandler.removeMessages(REFRESH_TIME_SECEND);
        super.onDestroy();
    }

    private void back() {
        finish();
    }

    private void startCountDown() {
        // Disabling the button blocks new code requests while the count runs. The handler enables
        // it again at zero.
        mGetVerifyCodeView.setEnabled(false);
        mCurrentSecondLeft = TIME_TITLE_SECOND;
        // A second accepted request restarts the count instead of running a second tick chain.
        mHandler.removeMessages(REFRESH_TIME_SECEND);
        mHandler.sendEmptyMessageDelayed(REFRESH_TIME_SECEND, 1000);
    }

    private void minusSecond() {
        // The guard keeps the count from going below zero. Each call lowers it by one, writes the
        // remaining seconds into the button label and greys the text.
        if (mCurrentSecondLeft > 0) {
            mCurrentSecondLeft -= 1;
            mGetVerifyCodeView.setText("("+ mCurrentSecondLeft+")秒后重新获取");
            mGetVerifyCodeView.setTextColor(UiUtils.getColor(this,
                    ResourceHelper.getColorId(this, "kk_gamesdk_color_FFCCCCCC")));
        }
    }

    private class CountDownHandler extends Handler {

        public CountDownHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME_SECEND:
                    // Trace: startCountDown sets 60 and posts the first tick at 1s. Ticks at 1s
                    // through 60s take the count from 59 down to 0, and each posts the next tick.
                    // The tick at 61s finds 0, enables the button, restores the orange colour and
                    // the original label, and posts nothing further.
                    if (mCurrentSecondLeft == 0) {
                        mGetVerifyCodeView.setEnabled(true);
                        mGetVerifyCodeView.setTextColor(UiUtils.getColor(ForgetPwdActivity.this,
                                ResourceHelper.getColorId(ForgetPwdActivity.this, "kk_gamesdk_color_FFFE8500")));
                        mGetVerifyCodeView.setText(
                                ResourceHelper.getString(ForgetPwdActivity.this,"kk_gamesdk_get_verify_code"));
                    } else {
                        minusSecond();
                        sendEmptyMessageDelayed(REFRESH_TIME_SECEND, 1000);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * 获取手机验证码
     */
    private void getVerifyCode() {
        Logger.debug("ForgetPwdActivity getVerifyCode");
        // The progress dialog is shown before the request. Each callback dismisses it, unless the
        // activity is already invalid.
        showProgress(this, "kk_gamesdk_toast_get_verifycode");
        // The phone number is not checked here. An empty or malformed value goes to the server,
        // and the server's error is shown through ErrorHandler.
        String phoneNum = "";
        if (mPhoneView.getText() != null) {
            phoneNum = mPhoneView.getText().toString();
        }
        NetworkAgent.getInstance().requestSmsCodeType3(SdkManager.getInstance().getAppId(), phoneNum, new Callback<EmptyDataResponse>() {
            @Override
            public void onResponse(Call<EmptyDataResponse> call, Response<EmptyDataResponse> response) {
                // A callback that arrives after the activity has finished returns before touching
                // any view or dialog.
                if (AppUtils.isActivityInvalid(ForgetPwdActivity.this)) {
                    return;
                }
                dismissProgress();

                if (response != null) {
                    if (ErrorHandler.hasError(ForgetPwdActivity.this, response)) {
                        return;
                    }
                } else {
                    return;
                }

                // The countdown starts only when hasError reports no error; a null response or
                // an error leaves the button enabled for another try.
                startCountDown();
            }

            @Override
            public void onFailure(Call<EmptyDataResponse> call, Throwable t) {
                if (AppUtils.isActivityInvalid(ForgetPwdActivity.this)) {
                    return;
                }
                dismissProgress();

                // A transport failure shows a generic error and leaves the code button enabled.
                ErrorHandler.showBadRequest(ForgetPwdActivity.this);
            }
        });
    }

    private void submit() {
        Logger.debug("ForgetPwdActivity submit");
        // This progress dialog stays up through the verify request and into resetPwd. Each early
        // exit below dismisses it, and on success resetPwd's callbacks dismiss it.
        showProgress(this, "kk_gamesdk_toast_find_pwd");
        String phoneNum = "";
        if (mPhoneView.getText() != null) {
            phoneNum = mPhoneView.getText().toString();
        }
        String verifyCode = "";
        if (mVeryfyCodeView.getText() != null) {
            verifyCode = mVeryfyCodeView.getText().toString();
        }
        NetworkAgent.getInstance().verifySmsCode(SdkManager.getInstance().getAppId(),
                phoneNum, verifyCode, new Callback<VeryfyCodeResponse>() {
            @Override
            public void onResponse(Call<VeryfyCodeResponse> call, Response<VeryfyCodeResponse> response) {
                if (AppUtils.isActivityInvalid(ForgetPwdActivity.this)) {
                    return;
                }

                if (response != null) {
                    if (ErrorHandler.hasError(ForgetPwdActivity.this, response)) {
                        dismissProgress();
                        return;
                    }
                } else {
                    dismissProgress();
                    return;
                }
                // A successful response without a body yields no token, so the reset is not
                // attempted.
                VeryfyCodeResponse body = response.body();
                if (body == null) {
                    dismissProgress();
                    return;
                }
                resetPwd(body.getVerify_token());
            }

            @Override
            public void onFailure(Call<VeryfyCodeResponse> call, Throwable t) {
                if (AppUtils.isActivityInvalid(ForgetPwdActivity.this)) {
                    return;
                }
                dismissProgress();

                ErrorHandler.showBadRequest(ForgetPwdActivity.this);
            }
        });
    }

    /**
     * Reads the phone and password fields again at the time of the call, so the values sent are
     * whatever the fields hold once verification succeeds.
     */
    private void resetPwd(final String verifyToken) {
        String phoneNum = "";
        if (mPhoneView.getText() != null) {
            phoneNum = mPhoneView.getText().toString();
        }
        String password = "";
        if (mPwdView.getText() != null) {
            password = mPwdView.getText().toString();
        }
        NetworkAgent.getInstance().resetPassword(SdkManager.getInstance().getAppId(), phoneNum, verifyToken, password,
                new Callback<EmptyDataResponse>() {
            @Override
            public void onResponse(Call<EmptyDataResponse> call, Response<EmptyDataResponse> response) {
                if (AppUtils.isActivityInvalid(ForgetPwdActivity.this)) {
                    return;
                }
                dismissProgress();
                if (response != null) {
                    if (ErrorHandler.hasError(ForgetPwdActivity.this, response)) {
                        return;
                    }
                } else {
                    return;
                }
                // Selects the next screen. A value other than FROM_LOGIN or FROM_BIND opens
                // nothing; the activity only finishes.
                int from = FROM_LOGIN;
                if (getIntent() != null) {
                    from = getIntent().getIntExtra(KEY_FROM, FROM_LOGIN);
                }
                if (from == FROM_LOGIN) {
                    LoginActivity.startActivity(ForgetPwdActivity.this);
                } else if (from == FROM_BIND){
                    String openId = "";
                    if (getIntent() != null) {
                        // getStringExtra gives null when no openId was put, and that null is
                        // passed on to the bind screen.
                        openId = getIntent().getStringExtra(BindAccountActivity.KEY_OPENID);
                    }
                    BindAccountActivity.startActivity( ForgetPwdActivity.this, openId);
                }
                // Finishes in every success branch, so the reset screen is not left on the back
                // stack.
                finish();
            }

            @Override
            public void onFailure(Call<EmptyDataResponse> call, Throwable t) {
                if (AppUtils.isActivityInvalid(ForgetPwdActivity.this)) {
                    return;
                }
                dismissProgress();

                ErrorHandler.showBadRequest(ForgetPwdActivity.this);
            }
        });

    }
}
