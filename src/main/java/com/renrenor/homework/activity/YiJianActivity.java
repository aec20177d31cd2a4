/*
 * Collects feedback text and optional contact details and posts them through asyncHttpApi.feedback
 * when the title's send text is tapped. Content that is empty after trimming is rejected with a
 * toast before any request is made. Success shows a thank-you toast and closes the screen. Failure
 * only shows the message, so the user can send again.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class YiJianActivity extends BaseActivity implements View.OnClickListener {
	private EditText contentEdit, contactsEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_yijian);
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText("意见反馈");
		TextView sendTv = (TextView) findViewById(R.id.title_right_text);
		sendTv.setText("发送");
		sendTv.setOnClickListener(this);
		contentEdit = (EditText) findViewById(R.id.yijian_conedit);
		contactsEdit = (EditText) findViewById(R.id.yijian_teledit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_right_text:
			String content = contentEdit.getText().toString().trim();
			if (content.length() == 0) {
				ToastUtil.show(this, "请输入您的意见");
				return;
			}
			// Only the content is required; the contact text may be empty.
			feedback(content, contactsEdit.getText().toString().trim());
			break;
		}
	}

	private void feedback(final String content, final String contacts) {
		// Handler callbacks run against this activity; finish is called only on success.
		RequestHandle handle = asyncHttpApi.feedback(content, contacts, new MyJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				ToastUtil.show(YiJianActivity.this, "提交成功，感谢您的反馈");
				finish();
			}

			@Override
			protected void onFailure(String msg) {
				ToastUtil.show(YiJianActivity.this, msg);
			}

			@Override
			protected void onRestart() {
				// Reissues the same request with the captured content and contacts.
				feedback(content, contacts);
			}
		});
		// The handle is kept in handles together with the activity's other requests.
		handles.add(handle);
	}
}
