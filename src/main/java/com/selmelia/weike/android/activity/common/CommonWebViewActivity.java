/*
 * In-app web page screen. The static starter passes the address as an extra. onCreate builds a
 * WebView in code with JavaScript and DOM storage enabled, then loads the address with headers
 * from BaseActivityUtils for the current user. The back key moves through the page history before
 * closing the screen, and the WebView is destroyed along with the screen.
 */
package com.selmelia.weike.android.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.util.BaseActivityUtils;

/**
 * 应用内网页：在代码中建的 WebView 里打开 extra "url"（带上 BaseActivityUtils.getWebViewHeader 的请求头），
 * 页面内的跳转留在本界面，返回键先后退网页。
 */
public class CommonWebViewActivity extends BaseActivity {
    private static final String EXTRA_URL = "url";

    private WebView webView;

    /**
     * 打开网页
     */
    public static void showWebViewPageByUrl(Context context, String url) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 打开网页（首页轮播图点击时使用；flag 的含义代码中没有体现，打开方式相同）
     */
    public static void showWebViewPageByUrl(Context context, String url, boolean flag) {
        showWebViewPageByUrl(context, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Setting a plain WebViewClient makes link navigations load in this WebView instead of
        // being handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing extra leaves a blank page.
        if (url != null) {
            // The extra headers are passed only with this initial load call.
            webView.loadUrl(url, BaseActivityUtils.getWebViewHeader(getLoginedUser()));
        }
    }

    @Override
    public void onBackPress() {
        // For example, after following two links, back goes back twice, and the third press closes
        // the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy. webView is always set here because it is created first
        // thing in onCreate.
        webView.destroy();
        super.onDestroy();
    }
}
