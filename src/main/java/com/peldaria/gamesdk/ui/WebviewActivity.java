/*
 * Shows a web page in a WebView under a title bar. The URL and title arrive as intent extras set
 * by startWebviewActivity. The WebView is set up and loaded only when the URL is non-empty;
 * otherwise only the title is shown. Once loading starts, the view clients update the title text
 * with the page title and drive the progress bar, and onDestroy stops and releases the WebView.
 */
package com.peldaria.gamesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldaria.gamesdk.device.DeviceInfo;
import com.peldaria.gamesdk.device.ResourceHelper;
import com.peldaria.gamesdk.util.Logger;

public class WebviewActivity extends Activity implements View.OnClickListener {
    /**
     * Extra key for the page URL. Both keys are written by startWebviewActivity and read in
     * onCreate.
     */
    public static final String WEBVIEW_URL_FLAG = "webview_url";

    public static final String WEBVIEW_TITLE_FLAG = "webview_title";

    private TextView mTitleView;

    private WebView mWebview;

    private ProgressBar mProgressBar;

    private RelativeLayout mExitView;

    private String mTitle;

    private String mUrl;

    /**
     * Latest title reported by the page. It is stored alongside the text shown in mTitleView.
     */
    private String mReceiveTitle;

    public static void startWebviewActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(WEBVIEW_URL_FLAG, url);
        intent.putExtra(WEBVIEW_TITLE_FLAG, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "kk_gamesdk_webview_activity"));
        mWebview = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_webview"));
        mProgressBar = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_webview_progress"));
        mTitleView = findViewById(ResourceHelper.getViewId(this, "kk_gamesdk_webview_title"));
        mExitView = findViewById(
                ResourceHelper.getViewId(this, "kk_gamesdk_webview_exit_view"));
        mExitView.setOnClickListener(this);
        Intent intent = getIntent();
        // Without an intent neither the title nor the URL is read, and the WebView stays
        // unconfigured and empty.
        if (intent != null) {
            mTitle = intent.getStringExtra(WEBVIEW_TITLE_FLAG);
            mUrl = intent.getStringExtra(WEBVIEW_URL_FLAG);
            mTitleView.setText(mTitle);
            // An empty or null URL skips both setup and loading, so no web client is installed.
            if (!TextUtils.isEmpty(mUrl)) {
                initWebView();
                mWebview.loadUrl(mUrl);
            }
        }
    }

    private void initWebView() {
        WebSettings settings = mWebview.getSettings();
        // The device's agent text is placed in front of the default agent with a plus sign between
        // them, for example "A" + "+" + "B" gives "A+B".
        settings.setUserAgentString(DeviceInfo.userAgent + "+" + settings.getUserAgentString());
        // Pinch zoom works but the on-screen zoom buttons stay hidden. Wide viewport with overview
        // mode fits the page to the screen width.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // 启用 H5 应用缓存
        settings.setAppCacheEnabled(true);
        // 指定缓存目录
        settings.setAppCachePath("/data/data/" + getPackageName() + "/cache");
        // 设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 设置客户端
        mWebview.setWebViewClient(new WebViewClient() {

            // The bar is shown at the start of each page load and hidden again in onPageFinished,
            // while onProgressChanged sets its value.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // 设置客户端
        mWebview.setWebChromeClient(new WebChromeClient() {

            // The page's own title replaces the title passed in the intent once the page reports
            // it.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mReceiveTitle = title;
                if (mTitleView != null) {
                    mTitleView.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mProgressBar != null) {
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy");
        // Loading is stopped before destroy, and the field is cleared afterwards so that no code
        // reaches the destroyed WebView through it.
        mWebview.stopLoading();
        mWebview.destroy();
        mWebview = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the exit view is wired to this listener, so a match closes the page.
        int id = v.getId();
        if (id == ResourceHelper.getViewId(this, "kk_gamesdk_webview_exit_view")) {
            finish();
        }
    }
}
