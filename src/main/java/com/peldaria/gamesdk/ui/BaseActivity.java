package com.peldaria.gamesdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.peldaria.gamesdk.device.ResourceHelper;

/**
 * SDK 各页面的基类，提供进度框。同一时间最多显示一个进度框。
 */
public class BaseActivity extends Activity {
    private ProgressDialog mProgressDialog;

    /**
     * A dialog still showing is dismissed first, so only the new one stays referenced.
     *
     * @param key 进度文字的字符串资源名
     */
    protected void showProgress(Activity activity, String key) {
        dismissProgress();
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(ResourceHelper.getString(activity, key));
        mProgressDialog.show();
    }

    /**
     * Does nothing when no dialog is showing.
     */
    protected void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
