/*
 * An edit-profile screen where only the phone number can be changed. It loads tel, email and QQ
 * from LoginSp, shows tel, and limits the input to 11 characters through Util.checkMax. Save
 * rejects an empty number and simply closes if the number is unchanged. Otherwise it shows a
 * progress dialog and sends the new number with the stored email and QQ; success saves them
 * locally and closes, failure shows the message, and onRestart repeats the request. Back or the
 * title back button asks through a full-screen popup before discarding a changed number.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.loopj.android.http.RequestHandle;

import org.json.JSONObject;

public class RefactorUserActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText telEditText;
	private View publishbtn;
	private LoginSp sp;

	PopupWindow mDeletPopupWindow;

	/**
	 * These stay empty when no login info is stored, so the comparisons below can still run.
	 */
	String tel = "";
	String mail = "";
	String qq = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_refactoruser);
		sp = LoginSp.getInstance(this);
		LoginInfo loginInfo = sp.getLoginInfo();
		if (loginInfo != null) {
			tel = loginInfo.getTel();
			mail = loginInfo.getEmail();
			qq = loginInfo.getQq();
		}
		initView();
		initDeletPop();
	}

	private void initDeletPop() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.delete_popup_window, null);
		// The popup fills the window, and a tap on its root layout dismisses it like a tap
		// outside.
		mDeletPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);

		Button okbtn = (Button) view.findViewById(R.id.btn_pop_ok);
		Button nobtn = (Button) view.findViewById(R.id.btn_pop_no);

		okbtn.setText("放弃编辑");
		nobtn.setText("取消");
		// 点击其他区域隐藏
		view.findViewById(R.id.delet_pop_ly).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletPopupWindow.dismiss();
					}
				});
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
				// Confirming the discard closes the screen without saving anything.
				finish();
			}
		});
		nobtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
	}

	private void showDeletPop() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard first so it does not cover the popup shown at the bottom.
		imm.hideSoftInputFromWindow(telEditText.getWindowToken(), 0);
		if (mDeletPopupWindow.isShowing()) {
			mDeletPopupWindow.dismiss();
		} else {
			// Making the popup focusable lets it take input while shown.
			mDeletPopupWindow.setFocusable(true);
			mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_text),
					Gravity.BOTTOM, 0, 0);
		}
	}

	private void initView() {
		findViewById(R.id.title_back).setOnClickListener(this);
		publishbtn = findViewById(R.id.refator_savaBt);
		publishbtn.setOnClickListener(this);
		((TextView) findViewById(R.id.title_text)).setText("编辑资料");
		findViewById(R.id.title_right_text).setVisibility(View.GONE);

		telEditText = (EditText) findViewById(R.id.refator_telTv);
		telEditText.setText(tel);

		telEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				Util.checkMax(RefactorUserActivity.this, s, telEditText, 11, this);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 返回按钮
		if (isSaveDraft()) {
			// Only a changed number asks for confirmation; an unchanged one leaves straight away.
			showDeletPop();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.refator_savaBt:
			if(TextUtils.isEmpty(telEditText.getText().toString().trim())) {
				ToastUtil.show(getApplication(), "电话不能为空");
				return;
			}
			// Compares the trimmed input with the loaded value, so an unchanged number closes
			// without a network request.
			if(tel.equals(telEditText.getText().toString().trim())) {
				finish();
				return;
			}
			// This local tel shadows the field, which keeps the original number for the draft
			// check.
			String tel = telEditText.getText().toString().trim();
			// The progress dialog is closed in both the success and the failure callbacks.
			customDialog.showToastBgProgress();
			refactorUser(tel, mail, qq);
			break;
		case R.id.title_back:
			// 返回按钮
			if (isSaveDraft()) {
				showDeletPop();
			} else {
				finish();
			}
			break;
		}
	}

	private boolean isSaveDraft() {
		boolean b = true;
		// The draft check uses trimmed text, so "12345 " still matches a stored "12345" and counts
		// as unchanged.
		if (tel.equals(telEditText.getText().toString().trim())) {
			b = false;
		}
		return b;
	}

	// 提交修改的资料给服务器
	private void refactorUser(final String tel, final String mail, final String qq) {
		RequestHandle handle = asyncHttpApi.upDataUserInform(tel, mail, qq, new MyJsonHttpResponseHandler(this){

			@Override
			public void onSuccess(JSONObject response) {
				customDialog.dismiss();
				// The arguments here go in the order qq, mail, tel, unlike the request call above.
				sp.setSelfInfo(qq, mail, tel);
				ToastUtil.show(RefactorUserActivity.this, "修改成功");
				finish();
			}

			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(RefactorUserActivity.this, msg);
			}

			@Override
			protected void onRestart() {
				// Repeats the same request with the same three values when the response handler
				// calls onRestart.
				refactorUser(tel, mail, qq);
			}
		});
		// The handle is kept in the activity's handles list together with its other requests.
		handles.add(handle);
	}

}
