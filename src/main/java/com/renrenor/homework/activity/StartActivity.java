/*
 * Splash screen that decides at launch whether to open the login screen or to log in again in the
 * background with stored credentials and then route the user by role. onCreate reads the saved
 * user name, password and cached login info from LoginSp, plus the last login time from the "time"
 * preferences. Missing data, no stored time, or a false DateTool.isExceed result sends it to
 * startLogin, which opens LoginActivity after 2 seconds. Otherwise login posts the credentials,
 * and every response callback funnels into gotoMain, which holds the splash for at least 2 seconds
 * from newTime. startActivity(LoginBody) then checks activation, and login(LoginBody) branches on
 * user type and status.
 */
package com.renrenor.homework.activity;

import android.content.Context;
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
import org.json.JSONObject;

public class StartActivity extends BaseActivity {
	private SharedPreferences timeSp;
	/**
	 * Last login time stored under "loginTime" in the "time" preferences; 0 means none is stored
	 * and forces the login screen.
	 */
	private long oldTime;
	/**
	 * Launch timestamp taken in onCreate; gotoMain measures elapsed splash time from it.
	 */
	private long newTime;
	ImageView imageView1;
	/**
	 * Passed as the day count to DateTool.isExceed; it is static and non-final, so a write here
	 * affects every instance.
	 */
	private static int DAY =15;
	private Handler handler;
	private String userName;
	private String passWord;
	private LoginSp loginsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start);
		MobclickAgent.setDebugMode(true);
		MobclickAgent.setSessionContinueMillis(600000l);// 单位是毫秒 10分钟过期
		MobclickAgent.updateOnlineConfig(this);
		// Must exist before the branches below, because startLogin and later gotoMain post delayed
		// work to it.
		handler = new Handler();
		loginsp = LoginSp.getInstance(this);
		timeSp = getSharedPreferences("time", Context.MODE_PRIVATE);
		userName = loginsp.getUserName();
		passWord = loginsp.getPassword();
		oldTime = timeSp.getLong("loginTime", 0);
		newTime = System.currentTimeMillis();

		imageView1 = (ImageView) findViewById(R.id.start_01);
		// Only a complete stored login plus a stored time for which isExceed returns true reaches
		// the network login; every other case falls back to the delayed login screen.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)) {
			startLogin();
		} else {
			if(loginsp.getLoginInfo()==null){
				startLogin();
			}else
			if (oldTime != 0 && DateTool.isExceed(oldTime, newTime, DAY)) {
				login();
			} else {
				startLogin();
			}
		}
	}

	private void startLogin() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The user may leave the splash during the 2-second delay; this guard stops a
				// finishing activity from launching LoginActivity.
				if (isFinishing()) {
					return;
				}
				startActivity(new Intent(StartActivity.this,
						LoginActivity.class));
				finish();
			}
		}, 2000);
	}

	private void login() {
		asyncHttpApi.login1(userName, passWord, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.d("http", response.toString());
				JessonResultBean jessonResult = JsonUtil.parseJson(
						response.toString(), JessonResultBean.class);
				// Any result other than 1 shows the server message and goes to the login screen
				// through gotoMain(null).
				if (jessonResult.getResult() != 1) {
					ToastUtil.show(StartActivity.this,
							jessonResult.getMessage());
					gotoMain(null);
				} else {
					// Saves the credentials together with the raw response JSON in LoginSp before
					// routing.
					loginsp.setLoginInfo(userName, passWord,response.toString());
					LoginBody loginBody = jessonResult.getData();
					gotoMain(loginBody);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (throwable instanceof SocketTimeoutException) {
					ToastUtil.show(StartActivity.this, "网络不佳");
				} else {
					ToastUtil.show(StartActivity.this,
							getString(R.string.toast_net_failtext));
				}
				// Falls back to whatever LoginBody LoginSp holds; a null body there ends on the
				// login screen.
				gotoMain(loginsp.getLoginBody());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				Logger.d("http", "responseString"+throwable.getMessage());
				super.onFailure(statusCode, headers, responseString, throwable);
				ToastUtil.show(StartActivity.this,
						getString(R.string.toast_net_failtext));
				gotoMain(loginsp.getLoginBody());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.show(StartActivity.this,
						getString(R.string.toast_net_failtext));
				gotoMain(loginsp.getLoginBody());
			}
		});
	}

	// 启动页至少显示 2 秒后再跳转
	private void gotoMain(final LoginBody loginBody) {
		long end = System.currentTimeMillis();
		long diff = end - newTime;

		// Example: a response arriving 500 ms after newTime is delayed by 1500 ms, while one
		// arriving after 2500 ms navigates at once.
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
	 * This overload takes a LoginBody rather than an Intent. Only a non-null body whose login info
	 * has activeStatus 1 reaches login(LoginBody); every other case opens LoginActivity and
	 * finishes. The isFinishing guard covers a delayed post that runs after the user has left.
	 */
	private void startActivity(LoginBody loginBody) {
		if (isFinishing()) {
			return;
		}
		if (loginBody != null) {
			if (loginBody.getLoginInfo() != null) {
				if (loginBody.getLoginInfo().getActiveStatus() == 1) {
					login(loginBody);
				} else {
					startActivity(new Intent(StartActivity.this,
							LoginActivity.class));
					finish();
				}
			} else {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
				finish();
			}
		} else {
			startActivity(new Intent(StartActivity.this, LoginActivity.class));
			finish();
		}
	}

	/**
	 * Maps userType 1 to student, 3 to parents and any other value to teacher. For every type, a
	 * userStatus of 0 or 1 sends the user back to LoginActivity. Otherwise the role string and
	 * login info go into MyApplication statics before the next screen opens.
	 */
	private void login(LoginBody loginBody) {
		Intent intent = new Intent();
		LoginInfo loginInfo = loginBody.getLoginInfo();//登录信息
		int userStatus = loginInfo.getUserStatus();//用户状态
		int userType = loginInfo.getUserType();   //用户类型
		switch (userType) {
		case 1:
			if (userStatus == 0||userStatus==1) {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
				finish();
			} else {
				MyApplication.currentUserType = "student";
				MyApplication.loginInfo = loginInfo;
				intent.setClass(getApplicationContext(), MainActivity.class);
				startService();
				startActivity(intent);
				finish();
			}
			break;
		case 3:
			if (userStatus == 0||userStatus==1) {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
				finish();
			} else {
				MyApplication.currentUserType = "parents";
				MyApplication.loginInfo = loginInfo;
				intent.setClass(getApplicationContext(), MainActivity.class);
				startService();
				startActivity(intent);
				finish();
			}
			break;
		default:
			if (userStatus == 0||userStatus==1) {
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
				finish();
			} else {
				MyApplication.currentUserType = "teacher";
				MyApplication.loginInfo = loginInfo;
				ArrayList<IdNameBody> classInfos = loginBody.getClassInfo();
				// A teacher with a null or empty class list goes to NoClassActivity, and
				// OnlineService is not started.
				if (classInfos == null||classInfos.size()==0) {
					intent.setClass(StartActivity.this, NoClassActivity.class);
				} else {
					intent.setClass(getApplicationContext(), MainActivity.class);
                    startService();
				}
				startActivity(intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the push settings and starts OnlineService, then start() writes them again and sends
	 * a second start carrying CMD RESET.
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
	 * Writes the push server address and ports and resets the sent and received counters to "0".
	 * commit writes synchronously before returning. Relies on loginsp.getLoginInfo() being
	 * non-null.
	 */
	protected void saveAccountInfo() {
		SharedPreferences preferences = getSharedPreferences(
				Params.DEFAULT_PRE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Params.SERVER_IP, UrlTool.PUSH_IP);
		editor.putString(Params.SERVER_PORT, "9965");
		editor.putString(Params.PUSH_PORT, "9998");
		editor.putString(Params.USER_NAME, loginsp.getLoginInfo().getId());  //推送的userName为用户id
		editor.putString(Params.SENT_PKGS, "0");
		editor.putString(Params.RECEIVE_PKGS, "0");
		editor.commit();
	}

}
