/*
 * Shows the screen for returning to a device (guest) account. It offers four actions: continue
 * into the game with that account, bind it, switch to another login, or exit. Entering the game
 * logs in through SdkManager with LoginType.DEVICE_ACCOUNT; on success it notifies the SDK result
 * callback, sends tracking events, saves the login and starts payment setup before closing. The
 * openId passed to startActivity rides in the intent until bindAccount forwards it. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, lets other components close this
 * screen by sending ACTION_FINISH_SELF.
 */
package com.peldaria.gamesdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldaria.gamesdk.pay.AibeiManager;
import com.peldaria.gamesdk.account.LoginCallback;
import com.peldaria.gamesdk.account.LoginType;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.device.DeviceInfo;
import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.OauthResultModel;
import com.peldaria.gamesdk.rest.model.api.EmptyDataResponse;
import com.peldaria.gamesdk.rest.model.api.OauthResponse;
import com.peldaria.gamesdk.tracker.EventType;
import com.peldaria.gamesdk.tracker.core.SensorsTracker;
import com.peldaria.gamesdk.tracker.entity.LoginModel;
import com.peldaria.gamesdk.tracker.entity.NewUserModel;
import com.peldaria.gamesdk.tracker.entity.ProfileSetModel;
import com.peldaria.gamesdk.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResumeDeviceAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 结束自身的广播 action
     */
    public static final String ACTION_FINISH_SELF = "com.peldaria.gamesdk.finish";

    private TextView mIntoGameView;

    private TextView mBindAccountView;

    private TextView mSwitchAccountView;

    private RelativeLayout mExitView;

    /**
     * Filled once in onCreate with a formatted string built from DeviceInfo.androidId.
     */
    private TextView mDeviceNickName;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver mFinishReceiver;

    /**
     * The openId travels under BindAccountActivity.KEY_OPENID and is handed on to
     * BindAccountActivity by bindAccount.
     */
    public static void startActivity(Context context, String openId) {
        Intent startIntent = new Intent(context, ResumeDeviceAccountActivity.class);
        startIntent.putExtra(BindAccountActivity.KEY_OPENID, openId);
        context.startActivity(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_device_login_activity"));
        mIntoGameView = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_device_login_operation_into_game_view"));
        mBindAccountView = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_device_login_operation_bind_account_view"));
        mSwitchAccountView = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_device_login_switch_account_view"));
        mExitView = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_device_login_exit_view"));
        mDeviceNickName = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_device_login_nickname_view"));

        mDeviceNickName.setText(ResourceHelper.getFormattedString(this,
                "kk_gamesdk_bind_account_device_nickname", DeviceInfo.androidId));

        mIntoGameView.setOnClickListener(this);
        mBindAccountView.setOnClickListener(this);
        mSwitchAccountView.setOnClickListener(this);
        mExitView.setOnClickListener(this);

        // The receiver is registered for the whole life of the activity. It finishes the screen
        // when an ACTION_FINISH_SELF broadcast arrives.
        mFinishReceiver = new FinishReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH_SELF);
        registerReceiver(mFinishReceiver, intentFilter);
    }

    /**
     * Ids are resolved by name and compared in turn. Clicks on any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getViewId(this, "kk_gamesdk_device_login_operation_into_game_view")) {
            enterGame();
        } else if (id == ResourceHelper.getViewId(this, "kk_gamesdk_device_login_operation_bind_account_view")) {
            bindAccount();
        } else if (id == ResourceHelper.getViewId(this, "kk_gamesdk_device_login_switch_account_view")) {
            switchAccount();
        } else if (id == ResourceHelper.getViewId(this, "kk_gamesdk_device_login_exit_view")) {
            exit();
        }
    }

    /**
     * Logs in with the device account and, on success, runs the post-login steps in order: notify
     * the listener, identify the user, track, save the login, start payment setup, then close.
     */
    private void enterGame() {
        // When the SDK is not initialized the method returns before showing any progress or making
        // a request.
        if (!SdkManager.getInstance().checkInitialized(this)) {
            return;
        }
        showProgress(this, "kk_gamesdk_toast_account_login");

        SdkManager.getInstance().login(this, LoginType.DEVICE_ACCOUNT, new LoginCallback<OauthResponse>() {
            @Override
            public void onSuccess(OauthResponse rsp) {
                if (AppUtils.isActivityInvalid(ResumeDeviceAccountActivity.this)) {
                    return;
                }

                // The model is built, tracked and saved even when no account listener is set.
                OauthResultModel model = OauthResultModel.toOauthModel(rsp, true);
                if (SdkManager.getInstance().getResultCallBack() != null) {
                    SdkManager.getInstance().getResultCallBack().onAddAccount(model);
                }

                // The tracker is identified by openId only when a model was produced. The tracking
                // calls below run either way.
                if (model != null) {
                    SensorsTracker.getInstance().identify(ResumeDeviceAccountActivity.this,
                            model.getOpenId());
                }
                // Every tracking call here passes false, so this path always reports the tourist
                // role.
                trackProfileSet(false);
                if (rsp != null) {
                    // A new-user event is sent only for a new account. The login event and the
                    // server login report are sent for every non-null response, with the
                    // new-account flag passed on as first login.
                    if (rsp.is_new_account()) {
                        trackNewUser(false);
                    }
                    trackLogin(rsp.is_new_account(), false);
                    saLogLogin(model, false, rsp.is_new_account());
                }

                // The login is saved before payment setup, which takes the payment app id from the
                // same response.
                SdkManager.getInstance().saveLoginInfo(ResumeDeviceAccountActivity.this, model);
                AibeiManager.getInstance().initPay(ResumeDeviceAccountActivity.this, rsp.getAibei_app_id());

                dismissProgress();
                finish();
            }

            @Override
            public void onFailure(Exception e, int statusCode) {
                // The listener is told about the failure before the validity check, so it hears
                // about it even when the activity is already gone. Only the progress dismissal
                // depends on the activity still being valid.
                if (SdkManager.getInstance().getResultCallBack() != null) {
                    SdkManager.getInstance().getResultCallBack().onFailure(e, statusCode);
                }

                if (AppUtils.isActivityInvalid(ResumeDeviceAccountActivity.this)) {
                    return;
                }
                dismissProgress();
            }
        });
    }

    /**
     * Passes on the openId this screen was started with. A missing intent or extra leaves the
     * empty string or null.
     */
    private void bindAccount() {
        String openId = "";
        if (getIntent() != null) {
            openId = getIntent().getStringExtra(BindAccountActivity.KEY_OPENID);
        }
        BindAccountActivity.startActivity(this, openId);
    }

    /**
     * The saved login is cleared only when a result callback is set, together with the
     * onRemoveAccount notice. The jump to LoginActivity happens in both cases.
     */
    private void switchAccount() {
        if (SdkManager.getInstance().getResultCallBack() != null) {
            SdkManager.getInstance().clearLoginInfo(this);
            SdkManager.getInstance().getResultCallBack().onRemoveAccount();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reports the cancel to the listener, if one is set, and then closes the screen.
     */
    private void exit() {
        if (SdkManager.getInstance().getResultCallBack() != null) {
            SdkManager.getInstance().getResultCallBack().onCancel();
        }
        finish();
    }

    /**
     * Back is treated as exit, so the listener also receives onCancel.
     */
    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Each tracking call fetches the shared model for its event type, fills it and then sends it.
     * isRegistered false gives "Tourist", true gives "Registered".
     */
    private void trackProfileSet(boolean isRegistered) {
        ProfileSetModel profileSetModel =
                (ProfileSetModel) SensorsTracker.getInstance().getModel(EventType.profile_set);
        profileSetModel.AppID = SdkManager.getInstance().getAppId();
        profileSetModel.Role = (isRegistered ? ProfileSetModel.ROLE_REGISTERED : ProfileSetModel.ROLE_TOURIST);

        SensorsTracker.getInstance().profileSet(this);
    }

    /**
     * Fills the shared NewUser model with the app id and the role, then sends the event.
     */
    private void trackNewUser(boolean isRegistered) {
        NewUserModel newUser =
                (NewUserModel) SensorsTracker.getInstance().getModel(EventType.NewUser);
        newUser.AppID = SdkManager.getInstance().getAppId();
        newUser.Role = (isRegistered ? NewUserModel.ROLE_REGISTERED : NewUserModel.ROLE_TOURIST);

        SensorsTracker.getInstance().track(this, EventType.NewUser);
    }

    /**
     * Records the login as an authorize login, with the role and whether this is the first login.
     */
    private void trackLogin(boolean isFirstLogin, boolean isRegistered) {
        LoginModel login = (LoginModel) SensorsTracker.getInstance().getModel(EventType.Login);
        login.AppID = SdkManager.getInstance().getAppId();
        login.Role = (isRegistered ? LoginModel.ROLE_REGISTERED : LoginModel.ROLE_TOURIST);
        login.FirstTimeLogin = isFirstLogin;
        login.AuthorizeType = LoginModel.AUTHORIZE_LOGIN;

        SensorsTracker.getInstance().track(this, EventType.Login);
    }

    /**
     * Reports the login to the server. Both callbacks are empty, so the result of the report never
     * changes the flow.
     */
    private void saLogLogin(OauthResultModel model, boolean isRegistered, boolean isFirstLogin) {
        NetworkAgent.getInstance().reportSaLogin(SdkManager.getInstance().getAppId(),
                model.getOpenId(), isRegistered ? LoginModel.ROLE_REGISTERED : LoginModel.ROLE_TOURIST,
                LoginModel.AUTHORIZE_LOGIN, isFirstLogin, new Callback<EmptyDataResponse>() {

                    @Override
                    public void onResponse(Call<EmptyDataResponse> call,
                            Response<EmptyDataResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<EmptyDataResponse> call, Throwable t) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mFinishReceiver);
        super.onDestroy();
    }

    /**
     * Checks the action again and skips finish when the activity is already finishing, so a
     * repeated broadcast does not call finish a second time.
     */
    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_FINISH_SELF.equals(intent.getAction())
                    && !ResumeDeviceAccountActivity.this.isFinishing()) {
                finish();
            }
        }
    }

}
