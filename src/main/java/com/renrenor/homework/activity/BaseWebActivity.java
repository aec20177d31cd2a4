/*
 * Hosts a WebView for the url and name passed in the Intent, with a title bar, a progress overlay
 * and a bottom bar for back, forward, refresh and home. onCreate only wires the views and
 * settings. The first load waits until onPostCreate, so a subclass that extends onCreate has
 * finished its setup before any page starts. The WebViewClient shows progressLy when a page starts
 * and hides it when the page finishes. The title back button calls the overridable onfinish hook
 * before finish.
 */
package com.renrenor.homework.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renrenor.homework.R;

/**
 * 网页界面：标题栏、网页、加载进度和底部的后退/前进/刷新/首页栏。
 * Intent 参数 url 网址，name 标题
 */
public class BaseWebActivity extends BaseActivity implements View.OnClickListener {
    protected WebView webView;
    protected View bottomView;
    /**
     * Overlay toggled only by the WebViewClient callbacks set in initWebViewSettings.
     */
    protected View progressLy;
    /**
     * Start address from the url extra; the home button reloads this address instead of walking
     * back through history.
     */
    protected String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baseweb);
        url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("name"));
        findViewById(R.id.title_back).setOnClickListener(this);
        progressLy = findViewById(R.id.layout_progress);
        bottomView = findViewById(R.id.webview_bottom_ly);
        findViewById(R.id.webview_retreat).setOnClickListener(this);
        findViewById(R.id.webview_advance).setOnClickListener(this);
        findViewById(R.id.webview_refresh).setOnClickListener(this);
        findViewById(R.id.webview_home).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);
        initWebViewSettings();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 子类在 onCreate 里注册的 JS 接口要在页面加载前生效，所以这里才加载
        webView.loadUrl(url);
    }

    /**
     * Enables JavaScript and installs the progress-toggling client; an override that skips super
     * leaves progressLy unchanged during page loads.
     */
    protected void initWebViewSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressLy.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressLy.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 关闭界面前调用，子类在这里设置返回结果
     */
    protected void onfinish() {
        webView.stopLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // onfinish must run before finish so a subclass's result is set while the activity
                // is still open.
                onfinish();
                finish();
                break;
            case R.id.webview_retreat:
                // Guarded so a tap at the start of history does nothing instead of leaving the
                // page.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.webview_advance:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.webview_refresh:
                webView.reload();
                break;
            case R.id.webview_home:
                webView.loadUrl(url);
                break;
            default:
                break;
        }
    }
}
