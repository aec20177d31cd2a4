/*
 * Fetches the privacy text from the server once on creation and renders it as HTML in a TextView.
 * A result code of 1 re-parses the data field into a bean and shows its content, or a failure
 * message when the bean or its content is missing or empty. Any other code shows a failure message
 * followed by the server's message. A network failure only shows a toast, onDelete finishes the
 * activity after the base handling, and onRestart repeats the request.
 */
package com.renrenor.homework.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.CommonDataBean;
import com.renrenor.homework.bean.JsonResult;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;

import org.json.JSONObject;

public class PrivacyActivity extends BaseActivity {
    TextView htmlContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_privacy);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyActivity.this.finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText(R.string.setting_privacy);
        findViewById(R.id.title_right_text).setVisibility(View.GONE);
        htmlContent = (TextView) findViewById(R.id.privacyContent);
        getPrivacyDetail();
    }

    private void showContent(String content) {
        // API 24 and later use the compact flag of the two-argument fromHtml; older versions fall
        // back to the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
        } else {
            htmlContent.setText(Html.fromHtml(content));
        }
    }

    private void getPrivacyDetail() {
        asyncHttpApi.getPrivacyDetail(false, new MyJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                JsonResult result = JsonUtil.parseJson(response.toString(), JsonResult.class);
                if (result.getCode() == 1) {
                    // The data field is turned into a string and parsed a second time into the
                    // content bean.
                    CommonDataBean bean = JsonUtil.parseJson("" + result.getData(), CommonDataBean.class);
                    // A null bean, or null or empty content, shows the fixed failure text instead
                    // of a blank view.
                    if (bean == null || bean.getContent() == null || bean.getContent().equals("")) {
                        showContent("数据加载失败。");
                    } else {
                        showContent(bean.getContent());
                    }
                } else {
                    showContent("加载数据失败。" + result.getMessage());
                }
            }

            @Override
            protected void onFailure(String e) {
                ToastUtil.show(PrivacyActivity.this, e);
            }

            @Override
            protected void onDelete(String e) {
                super.onDelete(e);
                // Closes the screen after the base handler's own onDelete handling.
                PrivacyActivity.this.finish();
            }

            @Override
            protected void onRestart() {
                getPrivacyDetail();
            }
        });
    }
}
