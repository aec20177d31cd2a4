/*
 * Splash screen that first asks for privacy-policy consent, then either opens the login screen or
 * refreshes a stored session and routes the user by role. onCreate reads "agreeState" from the
 * "config" preferences. A value of 0 shows the privacy dialog, whose agree button saves 1 and runs
 * initView; any other value runs initView directly. initView reads the cached session id and the
 * last login time. With no session id, no stored time, or a false DateTool.isExceed result,
 * startLogin opens LoginActivity after 2 seconds; otherwise login sends the session id. Most
 * response paths go through gotoMain, which keeps the splash up for at least 2 seconds from
 * newTime, and login(LoginBody) chooses the role and target screen.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.JessonResultBean;
import com.renrenor.homework.bean.LoginBody;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.Params;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity2 extends BaseActivity {
	private SharedPreferences timeSp;
	private long oldTime;
	private long newTime;
	ImageView imageView1;
	private Handler handler;
	/**
	 * Stays null when LoginSp has no login info, which routes launch to startLogin.
	 */
	private String jSessionId;
	private LoginSp loginsp;

	/**
	 * Holds the consent flag "agreeState" in the "config" file; the default 0 means the user has
	 * not yet agreed.
	 */
	private SharedPreferences privacyVersionSharedPreferences;

	/**
	 * Kept so the dialog listeners can finish this activity or start another from it.
	 */
	private Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start);

		context = this;

		MobclickAgent.setDebugMode(true);
		MobclickAgent.setSessionContinueMillis(600000l);// 单位是毫秒 10分钟过期
		MobclickAgent.updateOnlineConfig(this);

		imageView1 = (ImageView) findViewById(R.id.start_01);
		privacyVersionSharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		int agreeState = privacyVersionSharedPreferences.getInt("agreeState", 0);
		// handler, loginsp and the timestamps are only set in initView, so nothing that posts to
		// handler or reads loginsp may run before consent.
		if (agreeState == 0) {
			showPrivacy();
		}  else {
			initView();
		}
	}

	private void initView() {
		handler = new Handler();
		loginsp = LoginSp.getInstance(this);
		timeSp = getSharedPreferences("time", Context.MODE_PRIVATE);
		if (loginsp.getLoginInfo() != null) {
			jSessionId = loginsp.getLoginInfo().getJsessionId();
		}
		oldTime = timeSp.getLong("loginTime", 0);
		// Taken after consent, so gotoMain's 2-second minimum counts from when initView runs, not
		// from onCreate.
		newTime = System.currentTimeMillis();
		if (TextUtils.isEmpty(jSessionId)) {
			startLogin();
		} else {
			if (oldTime != 0 && DateTool.isExceed(oldTime, newTime, 15)) {// 15
				// 天主动登录
				login();
			} else {
				startLogin();
			}
		}
	}

	/**
	 * Builds a consent dialog with three buttons. Agree stores agreeState 1 and continues via
	 * initView. Disagree finishes the activity without saving, so the prompt returns on the next
	 * launch. The third opens PrivacyActivity.
	 */
	private void showPrivacy() {
        DialogPrivacy.Builder builder = new DialogPrivacy.Builder(this);
        builder.setPositiveButton(R.string.privacy_agree_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = privacyVersionSharedPreferences.edit();
						editor.putInt("agreeState", 1);
						// commit stores the flag synchronously, before initView continues.
						editor.commit();

                        dialog.dismiss();
						initView();
                    }
                });

        builder.setNegativeButton(R.string.privacy_not_agree_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.finish();
                    }
                });

        builder.setOpenWindowButton(R.string.privacy_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(context, PrivacyActivity.class);
                context.startActivity(intent);
            }
        });

        builder.create().show();
    }

	private void startLogin() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				Intent intent = new Intent(StartActivity2.this,
						LoginActivity.class);

				// Every route to the login screen in this class passes this same URL and name pair
				// as extras.
				intent.putExtra("url", UrlTool.LOGINURL);
				intent.putExtra("name", "帮帮会");
				startActivity(intent);
				finish();
			}
		}, 2000);
	}

	private void login() {
		// Sends only the cached session id; the JSON reply may carry either a status field or a
		// result field.
		asyncHttpApi.login2(jSessionId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.d("http", response.toString());
				try {
					// A status field takes precedence over result. A status of -1 opens the login
					// screen at once, bypassing gotoMain's delay; any other status reaches the
					// login screen through gotoMain(null).
					if(response.has("status")){
						int status=response.getInt("status");
						if(status==-1){
							Intent intent = new Intent(
									StartActivity2.this,
									LoginActivity.class);

							intent.putExtra("url",
									UrlTool.LOGINURL);
							intent.putExtra("name", "帮帮会");
							startActivity(intent);
						} else {
							gotoMain(null);
						}
					}else if (response.getInt("result") == 1) {
						// On result 1, the parsed login info is given the cached session id and
						// the cached user type name. The bean is then stored in LoginSp through
						// JsonUtil with the saved user name and password, and the login time is
						// reset to now.
						JessonResultBean jessonResult = JsonUtil.parseJson(
								response.toString(), JessonResultBean.class);
						jessonResult.getData().getLoginInfo().setJsessionId(jSessionId);
						// loginsp.getLoginInfo() is non-null here, because jSessionId is only set
						// when it exists.
						jessonResult.getData().getLoginInfo().setUserTypeName(loginsp.getLoginInfo().getUserTypeName());
						loginsp.setLoginInfo(
								loginsp.getUserName(),
								loginsp.getPassword(),
								JsonUtil.parseJson(jessonResult,
										JessonResultBean.class));
						long l = System.currentTimeMillis();
						SharedPreferences.Editor edit = timeSp.edit();
						// clear() empties the whole "time" file before loginTime is written, so
						// any other keys in that file are dropped.
						edit.clear();
						edit.putLong("loginTime", l);
						edit.apply();
						final LoginBody loginBody = jessonResult.getData();
						gotoMain(loginBody);
					} else {
						ToastUtil.show(StartActivity2.this, "登录失败");
						gotoMain(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					gotoMain(null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (throwable instanceof SocketTimeoutException) {
					ToastUtil.show(StartActivity2.this, "网络不佳");
				} else {
					ToastUtil.show(StartActivity2.this,
							getString(R.string.toast_net_failtext));
				}
				// Uses the LoginBody already cached in LoginSp; if it is null, the user ends on
				// the login screen.
				gotoMain(loginsp.getLoginBody());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.show(StartActivity2.this,
						getString(R.string.toast_net_failtext));
				gotoMain(loginsp.getLoginBody());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				Logger.d("http", "responseString"+throwable.getMessage());
				super.onFailure(statusCode, headers, responseString, throwable);
				ToastUtil.show(StartActivity2.this,
						getString(R.string.toast_net_failtext));
				gotoMain(loginsp.getLoginBody());
			}
		});
	}

	// 启动页至少显示 2 秒后再跳转
	private void gotoMain(final LoginBody loginBody) {
		long end = System.currentTimeMillis();
		long diff = end - newTime;

		// Example: a reply 300 ms after newTime is posted with a 1700 ms delay, while one after
		// 2000 ms or more navigates immediately.
		if (diff < 2000) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(loginBody);
				}
			}, 2000 - diff);
		} else {
			startActivity(loginBody);
		}
	}

	/**
	 * Any non-null body goes straight to role routing without an activation check; null opens the
	 * login screen.
	 */
	private void startActivity(LoginBody loginBody) {
		if (isFinishing()) {
			return;
		}
		if (loginBody != null) {
			login(loginBody);
		} else {
			Intent intent = new Intent(StartActivity2.this,
					LoginActivity.class);
			intent.putExtra("url", UrlTool.LOGINURL);
			intent.putExtra("name", "帮帮会");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Maps userType 1 to student, 3 to parents and anything else to teacher, storing the role and
	 * login info in MyApplication statics. userStatus is not consulted here.
	 */
	private void login(LoginBody loginBody) {
		Intent intent = new Intent();
		LoginInfo loginInfo = loginBody.getLoginInfo();
		int userType = loginInfo.getUserType();
		switch (userType) {
		case 1:

			MyApplication.currentUserType = "student";
			MyApplication.loginInfo = loginInfo;
			intent.setClass(getApplicationContext(), MainActivity.class);
			startService();
			startActivity(intent);
			finish();
			break;
		case 3:
			MyApplication.currentUserType = "parents";
			MyApplication.loginInfo = loginInfo;
			intent.setClass(getApplicationContext(), MainActivity.class);
			startService();
			startActivity(intent);
			finish();
			break;
		default:
			MyApplication.currentUserType = "teacher";
			MyApplication.loginInfo = loginInfo;
			ArrayList<IdNameBody> classInfos = loginBody.getClassInfo();
			// A teacher with no classes goes to NoClassActivity without starting OnlineService.
			if (classInfos == null||classInfos.size()==0) {
				intent.setClass(StartActivity2.this, NoClassActivity.class);
			} else {
				intent.setClass(getApplicationContext(), MainActivity.class);
				startService();
			}
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the push settings, starts OnlineService, then start() saves again and sends a second
	 * start with CMD RESET.
	 */
	private void startService() {
		saveAccountInfo();
		startService(new Intent(this, OnlineService.class));
		start();
	}

	protected void start() {
		saveAccountInfo();
		Intent intent = new Intent(this, OnlineService.class);
		intent.putExtra("CMD", "RESET");
		startService(intent);
	}

	/**
	 * apply writes to disk asynchronously, but in-process readers of these preferences see the new
	 * values immediately. loginsp.getLoginInfo() must be non-null for the user id lookup.
	 */
	protected void saveAccountInfo() {
		SharedPreferences preferences = getSharedPreferences(
				Params.DEFAULT_PRE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Params.SERVER_IP, UrlTool.PUSH_IP);
		editor.putString(Params.SERVER_PORT, "9965");
		editor.putString(Params.PUSH_PORT, "9998");
		editor.putString(Params.USER_NAME, loginsp.getLoginInfo().getId());
		editor.putString(Params.SENT_PKGS, "0");
		editor.putString(Params.RECEIVE_PKGS, "0");
		editor.apply();
	}

}
