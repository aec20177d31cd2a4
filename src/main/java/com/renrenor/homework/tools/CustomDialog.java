/*
 * Wraps one progress Dialog built in the constructor. Showing and dismissing are both posted to
 * the given Handler, so the actual UI calls run on that handler's thread, in the order they were
 * posted.
 */
package com.renrenor.homework.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.renrenor.homework.R;

/**
 * 网络请求时的加载框（toast 样式的转圈），显示和关闭都交给 handler 所在线程执行
 */
public class CustomDialog {

	private Dialog dialog;

	private Handler handler;

	public CustomDialog(Context context, Handler handler) {
		this.handler = handler;
		dialog = new Dialog(context, R.style.like_toast_dialog_style);
		dialog.setContentView(R.layout.pop_progress_layout);
		// Touches outside the dialog don't close it.
		dialog.setCanceledOnTouchOutside(false);
	}

	public void showToastBgProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	public void dismiss() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
}
