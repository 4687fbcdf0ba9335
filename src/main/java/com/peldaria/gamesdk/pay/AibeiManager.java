/*
 * Drives payment through the IAppPay SDK: initPay registers the pay app id, and createOrderAndPay
 * first asks the server for an order, then hands it to IAppPay.startPay. The server reply carries
 * an RSA-protected secret that is decoded, decrypted with RsaUtils and parsed as JSON into a
 * transaction id and pay app id. Each path of the order request ends in a
 * PayResultCallBack.onPayResult call, with an ErrorCode value or with IAppPay's own result. A
 * single progress dialog held by the singleton covers the order request and is dismissed before
 * any result is reported.
 */
package com.peldaria.gamesdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.peldaria.gamesdk.PayResultCallBack;
import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.account.SdkManager;
import com.peldaria.gamesdk.util.DeviceUtils;
import com.peldaria.gamesdk.util.ErrorHandler;
import com.peldaria.gamesdk.util.ErrorHandler.ErrorCode;
import com.peldaria.gamesdk.util.UiUtils;
import com.peldaria.gamesdk.util.AppUtils;
import com.peldaria.gamesdk.util.JsonUtils;
import com.peldaria.gamesdk.crypto.RsaUtils;
import com.peldaria.gamesdk.rest.NetworkAgent;
import com.peldaria.gamesdk.rest.model.CreatePayOrderModel;
import com.peldaria.gamesdk.rest.model.api.CreatePayOrderResponse;
import com.peldaria.gamesdk.ui.BindAccountActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AibeiManager {
    private static AibeiManager instance;
    /**
     * Shared by every createOrderAndPay call; a new request replaces any dialog still showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * 私有构造,防止被实例化。
     */
    private AibeiManager() {

    }

    /**
     * 获取唯一实例
     */
    public synchronized static AibeiManager getInstance() {
        if (instance == null) {
            synchronized (AibeiManager.class) {
                if (instance == null) {
                    instance = new AibeiManager();
                }
            }
        }
        return instance;
    }

    //初始化爱贝SDK
    public void initPay(Activity activity, String aibeiAppId) {
        // An empty id skips both the stored copy and IAppPay.init, leaving the pay SDK
        // uninitialized.
        if (TextUtils.isEmpty(aibeiAppId)) {
            return;
        }

        // SdkManager.isLoggedIn reads, and clearLoginInfo resets, this same DeviceUtils value.
        DeviceUtils.setAppId(activity, aibeiAppId);
        IAppPay.init(activity, 0, aibeiAppId);
    }

    //支付，先调用服务端生成订单号，然后调用爱贝SDK进行支付
    public void createOrderAndPay(final Activity activity, String transData, String sign, final PayResultCallBack payCallback) {
        // Shown before the request so each branch of the callback can close it with
        // dismissProgress.
        showProgress(activity);

        NetworkAgent.getInstance().createPayOrder(transData, sign, new Callback<CreatePayOrderResponse>() {
            @Override
            public void onResponse(Call<CreatePayOrderResponse> call, Response<CreatePayOrderResponse> response) {
                // An invalid activity ends the flow with CODE_90002 before the response is
                // examined, so no toast, page or payment is started on it.
                if (AppUtils.isActivityInvalid(activity)) {
                    dismissProgress();
                    if (payCallback != null) {
                        payCallback.onPayResult(ErrorCode.CODE_90002, "", "示例创建订单失败");
                    }

                    return;
                }

                // CODE_7004 is handled before the general error check: the caller gets 7004, a
                // toast is shown and the bind account page opens with the stored open id.
                if (response != null && response.body() != null && response.body().internalCode == ErrorCode.CODE_7004) {
                    dismissProgress();
                    if (payCallback != null) {
                        payCallback.onPayResult(ErrorCode.CODE_7004, "", ResourceHelper.getString(activity, "kk_gamesdk_error_code_900002"));
                    }
                    UiUtils.showToast(activity, ResourceHelper.getString(activity, "kk_gamesdk_toast_device_account_pay_error"));
                    showBindAccountPage(activity);
                    return;
                }
                // Only a response that ErrorHandler accepts reaches decryption; anything else goes
                // to the final else branch.
                if (response != null && !ErrorHandler.hasError(activity, response, true)) {
                    CreatePayOrderResponse createPayOrderResponse = response.body();
                    if (createPayOrderResponse != null) {
                        // Any exception while decoding, decrypting or parsing lands in the empty
                        // catch and falls through to the failure report after this block.
                        try {
                            // The encrypted field becomes bytes through parseRSAValue, then a
                            // String, which RsaUtils decrypts into the order JSON.
                            String secretValue = new String(CreatePayOrderResponse.parseRSAValue(createPayOrderResponse.getData_secret()));
                            String json = RsaUtils.decrypt(secretValue);

                            if (!TextUtils.isEmpty(json)) {
                                CreatePayOrderModel model = JsonUtils.fromJson(json, CreatePayOrderModel.class);
                                if (model != null) {
                                    // dismissProgress runs before startPay, and the return keeps
                                    // the failure report below from also firing.
                                    dismissProgress();
                                    String transactionId = model.getTrans_id();
                                    String aibeiAppId = model.getAibei_app_id();
                                    startPay(activity, buildOrderParams(transactionId, aibeiAppId), payCallback);
                                    return;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Reached when the body is null, the JSON is empty, the model is null or an
                    // exception was thrown.
                    dismissProgress();
                    if (payCallback != null) {
                        if (response.body() != null && response.body().internalCode == ErrorCode.CODE_7004) {
                            payCallback.onPayResult(ErrorCode.CODE_7004, "", ResourceHelper.getString(activity, "kk_gamesdk_error_code_900002"));
                        } else {
                            payCallback.onPayResult(ErrorCode.CODE_90002, "", ResourceHelper.getString(activity, "kk_gamesdk_error_code_900002"));
                        }
                    }
                } else {
                    dismissProgress();
                    if (payCallback != null) {
                        if (response != null && response.body() != null && response.body().internalCode == ErrorCode.CODE_7004) {
                            payCallback.onPayResult(ErrorCode.CODE_7004, "", ResourceHelper.getString(activity, "kk_gamesdk_error_code_900002"));
                        } else {
                            payCallback.onPayResult(ErrorCode.CODE_90002, "", ResourceHelper.getString(activity, "kk_gamesdk_error_code_900002"));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CreatePayOrderResponse> call, Throwable t) {
                // Network-level failures report CODE_90002 with a fixed message and never open the
                // bind page.
                dismissProgress();
                if (payCallback != null) {
                    payCallback.onPayResult(ErrorCode.CODE_90002, "", "示例创建订单失败");
                }
            }

        });
    }

    /**
     * IAppPay's result code, pay data and message are forwarded unchanged, so here the caller sees
     * IAppPay codes rather than ErrorCode values.
     */
    private void startPay(Activity activity, String orderParams, final PayResultCallBack payCallback) {
        IAppPay.startPay(activity, orderParams, new IPayResultCallback() {
            @Override
            public void onPayResult(int resultCode, String payData, String message) {
                if (payCallback != null) {
                    payCallback.onPayResult(resultCode, payData, message);
                }
            }
        });
    }

    private void showProgress(Activity activity) {
        // Closes a dialog left from an earlier call before creating one for this activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mProgressDialog = new ProgressDialog(activity);
        String message = ResourceHelper.getString(activity, "kk_gamesdk_create_kk_order");
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    private void dismissProgress() {
        // Only a showing dialog is dismissed and cleared, so repeated calls from several branches
        // have no further effect.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Values are concatenated as given: transId T1 and app id A9 give transid=T1&appid=A9.
     */
    private String buildOrderParams(String transId, String aibeiAppId) {
        return "transid=" + transId + "&appid=" + aibeiAppId;
    }

    private void showBindAccountPage(Context context) {
        // Passes the open id held by SdkManager, which stays null until setOpenId has run.
        BindAccountActivity.startActivity(context, SdkManager.getInstance().getOpenId());
    }

}
