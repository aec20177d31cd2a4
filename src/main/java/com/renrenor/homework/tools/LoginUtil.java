/*
 * Logs in again with the credentials held in LoginSp through AsyncHttpApi.login1. The caller's
 * Handler receives one Message per callback: what is the server result code, or -1 on failure, and
 * obj is a text message. When the result is 1 and data is present, the full response JSON goes to
 * LoginSp.setLoginInfo, which saves the credentials again. The request handle is added to the
 * activity's handles list when the context is a BaseActivity or BaseFragmentActivity.
 */
package com.renrenor.homework.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.BaseActivity;
import com.renrenor.homework.activity.BaseFragmentActivity;
import com.renrenor.homework.bean.JessonResultBean;
import com.renrenor.homework.net.AsyncHttpApi;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUtil {
	/**
	 * Both static fields are reassigned on every login call.
	 */
	private static LoginSp sp;
	private static AsyncHttpApi asyncHttpApi;

	/**
	 * 用已保存的账号登录，并封装数据，存储数据
	 */
	public static void login(final Context act, final Handler myHandler) {
		asyncHttpApi = AsyncHttpApi.getInstance(act);
		sp = LoginSp.getInstance(act);
		final String username = sp.getUserName();
		final String password = sp.getPassword();
		// One Message is built per login call and filled in by whichever callback runs.
		final Message message = new Message();
		RequestHandle handle = asyncHttpApi.login1(username, password,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.d("http", response.toString());
						int result = -1;
						JessonResultBean bean = JsonUtil.parseJson(
								response.toString(), JessonResultBean.class);
						result = bean.getResult();
						// Data is stored only for result 1 with non-null data. Any other code
						// still reaches the handler together with the server's message.
						if (result == 1 && bean.getData() != null) {
							sp.setLoginInfo(username, password,
									response.toString());
						}
						message.what = result;
						message.obj = bean.getMessage();
						myHandler.sendMessage(message);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						message.what = -1;
						// This compares the throwable's full toString with the bare class name, so
						// it matches only when the timeout exception carries no detail message.
						if (throwable.toString().equals(
								"java.net.SocketTimeoutException")) {
							message.obj = "网络不佳";
						} else {
							message.obj = act.getString(R.string.toast_net_failtext);
						}

						myHandler.sendMessage(message);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.d("http",
								"responseString" + throwable.getMessage());
						super.onFailure(statusCode, headers, responseString,
								throwable);
						message.what = -1;
						message.obj = act.getString(R.string.toast_net_failtext);
						myHandler.sendMessage(message);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						Logger.d("http",
								"responseString" + throwable.getMessage());
						message.what = -1;
						message.obj = act.getString(R.string.toast_net_failtext);
						myHandler.sendMessage(message);
					}

				});
		// The two type checks are independent, and the handle is recorded under each that matches.
		if (act instanceof BaseActivity) {
			((BaseActivity) act).handles.add(handle);
		}

		if (act instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) act).handles.add(handle);
		}
	}
}
