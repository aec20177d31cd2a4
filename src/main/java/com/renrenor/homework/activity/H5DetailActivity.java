/*
 * Shows a web page in the web view inherited from BaseWebActivity, titled with the "name" intent
 * extra, and lets the page call back through a JavaScript object registered as "jsObj". The page
 * can show toasts, or send a JSON message whose type decides how the activity ends. A delete
 * message closes it at once with RESULT_OK. A refreshNotice message only sets the update flag,
 * which is reported when the user leaves. The Back key and onfinish share one exit path, so a
 * pending update flag is applied however the screen is left.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.H5Message;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;

public class H5DetailActivity extends BaseWebActivity implements View.OnClickListener {
    private String name;
    private TextView titleView;
    private boolean update = false;
    /**
     * what 1 puts the current name back into the title, 2 shows the progress layout and 3 hides
     * it; any other value is ignored.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    titleView.setText(name);
                    break;
                case 2:
                    progressLy.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    progressLy.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getIntent().getStringExtra("name");
        findViewById(R.id.title_right_text).setVisibility(View.GONE);

        ImageView backView = (ImageView) findViewById(R.id.title_back);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(name);
        progressLy = findViewById(R.id.layout_progress);
        bottomView.setVisibility(View.GONE);
        // Page scripts reach this object as window.jsObj, and only the methods marked
        // @JavascriptInterface can be called from JavaScript.
        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void showMsg(String msg) {
                System.out.println("******************" + msg);
                ToastUtil.show(H5DetailActivity.this, msg);
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void succeed(String msg) {
                System.out.println("******************" + msg);
                // When parseJson returns null the message is dropped; for example
                // {"msgType":"refreshNotice"} only sets update and leaves the page open.
                H5Message h5message = JsonUtil.parseJson(msg, H5Message.class);
                if (h5message != null) {
                    if (h5message.getMsgType().equals("deleteResource")) {
                        // deleteResource and deleteArticle are handled the same way: the caller
                        // gets RESULT_OK and the screen closes immediately.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (h5message.getMsgType().equals("deleteArticle")) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (h5message.getMsgType().equals("refreshNotice")) {
                        // The result is not set here but later in onfinish, so the page stays open
                        // after a notice refresh.
                        update = true;
                    }

                }
            }
        }, "jsObj");
    }

    @Override
    protected void onfinish() {
        // The base finish handling runs first; without the update flag the activity keeps its
        // default RESULT_CANCELED result.
        super.onfinish();
        if (update) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down event of Back is consumed and routed to onfinish, so the update flag
        // is honoured instead of the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            onfinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initWebViewSettings() {
        bottomView.setVisibility(View.GONE);

        // JavaScript and DOM storage support the page scripts that call jsObj, and a wide viewport
        // with overview mode fits the page width to the screen before the base settings are
        // applied.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus();
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        super.initWebViewSettings();
    }

}
