/*
 * Stand-in for the Aibei pay SDK (a billing service that is not served by any registry). It never
 * takes money: every payment is answered as unpaid, on the main thread, echoing the order params.
 */
package com.iapppay.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    /** The result code of every payment here: nothing was paid. */
    public static final int PAY_UNPAID = 1;

    private static final String TAG = "IAppPay";
    private static String appId;

    public static void init(Activity activity, int screenType, String aibeiAppId) {
        appId = aibeiAppId;
        Log.i(TAG, "init " + aibeiAppId);
    }

    public static void startPay(Activity activity, final String params, final IPayResultCallback callback) {
        Log.i(TAG, "startPay " + params + " (app " + appId + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(PAY_UNPAID, params, "未支付：支付 SDK 替身不会扣款");
            }
        });
    }
}
