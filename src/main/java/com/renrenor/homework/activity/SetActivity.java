/*
 * Renders the settings screen: three checkbox preferences, a version check, a cache-size readout
 * with a clear-cache popup, links to other screens, and logout. onCreate reads two preference
 * files, wires the views, builds the popup, starts a silent version check and measures the cache.
 * The eye-care and timed-reminder checkboxes write their flags and then start or stop work held in
 * MyApplication, gated by the overlay permission that requestAlertWindowPermission and
 * onActivityResult set. The version result is cached in body, so later taps on the version row can
 * answer without a new request.
 */
package com.renrenor.homework.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.VersionBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.service.LayerService;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.task.CleanCacheTask;
import com.renrenor.homework.task.GetCacheTask;
import com.renrenor.homework.tools.APkUtil;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.renrenor.homework.tools.Utils;
import com.loopj.android.http.RequestHandle;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.download.FuJianDownloadManager;
import com.ta.util.download.KejianInfo;

import org.json.JSONObject;

public class SetActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * sp is keyed by the current user type and holds the help flag; userSettingSharedPreferences
	 * is keyed by the lower-cased user id and holds the two per-user switches.
	 */
	private SharedPreferences sp, userSettingSharedPreferences;
	private SharedPreferences.Editor edit, userSettingEditor;
	private TextView titleTv, cacheTv, newTv;
	private CheckBox helpSw, huYanMoShiCheckBox, dingShiTiXingCheckBox;
	private PopupWindow mDeletePopupWindow;
	private FuJianDownloadManager downloadManager;
	/**
	 * Installed version code, compared as an int against the server's version number.
	 */
	private int versionNumber;
	/**
	 * Null until a version check succeeds; the version row uses null to decide whether it must
	 * fetch first.
	 */
	private VersionBean.VersionBody body;
	private View cleanIv;
	private ProgressBar cleanProgressBar;
	/**
	 * Request code passed to the overlay settings screen and matched again in onActivityResult.
	 */
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
	/**
	 * Becomes true only once the overlay permission is known to be granted; nothing in this class
	 * sets it back to false.
	 */
	private boolean SettingResult = false;

	/**
	 * The layout is set before super.onCreate, and the popup is built before getCache so that
	 * cacheTv and cleanIv exist when the size callback fires.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_set);
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences(MyApplication.currentUserType, Context.MODE_PRIVATE);
		userSettingSharedPreferences = getSharedPreferences(Utils.convertLowerCaseUserId(userId), Context.MODE_PRIVATE);
		edit = sp.edit();
		userSettingEditor = userSettingSharedPreferences.edit();
		versionNumber = APkUtil.getVerCode(this);
		downloadManager = FuJianDownloadManager.getDownloadManager();
		initView();
		initDeletPop();
		// Argument 0 runs a silent check: it only toggles the new-version badge and shows no
		// dialog or up-to-date toast.
		checkVersion(0);
		getCache();
	}

	private void initView() {
		cacheTv = (TextView) findViewById(R.id.set_cacheTv);
		cleanIv = findViewById(R.id.set_clearcacheIv);
		newTv = (TextView) findViewById(R.id.set_newTv);
		titleTv = (TextView) findViewById(R.id.title_text);
		findViewById(R.id.title_right_text).setVisibility(View.GONE);
		helpSw = (CheckBox) findViewById(R.id.set_helpSw);
		huYanMoShiCheckBox = (CheckBox) findViewById(R.id.set_huYanMoShiCheckBox);
		dingShiTiXingCheckBox = (CheckBox) findViewById(R.id.set_dingShiTiXingCheckBox);
		cleanProgressBar = (ProgressBar) findViewById(R.id.set_clearcachepro);
		titleTv.setText("设置");
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.set_banbenLy).setOnClickListener(this);
		findViewById(R.id.set_aboutLy).setOnClickListener(this);
		findViewById(R.id.set_yijianLy).setOnClickListener(this);
		findViewById(R.id.set_customer_serviceLy).setOnClickListener(this);
		findViewById(R.id.set_privacyLy).setOnClickListener(this);
		findViewById(R.id.set_exitLy).setOnClickListener(this);
		findViewById(R.id.set_clearcacheLy).setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
		// Stored states are applied before the listeners are attached, so restoring them does not
		// write the flags again or start services.
		helpSw.setChecked(sp.getBoolean("help", false));
		huYanMoShiCheckBox.setChecked(userSettingSharedPreferences.getBoolean("huYanSwitch", false));
		dingShiTiXingCheckBox.setChecked(userSettingSharedPreferences.getBoolean("dingShiTiXingSwitch", false));
		helpSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				edit.putBoolean("help", isChecked);
				edit.commit();
			}
		});
		huYanMoShiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// The flag is saved before the permission check, so it stays on even when the
				// service cannot start yet.
				userSettingEditor.putBoolean("huYanSwitch", isChecked);
				userSettingEditor.commit();
				if (isChecked){
					// When the permission is missing this only shows a dialog and returns, leaving
					// SettingResult false; the service is then started from onActivityResult after
					// the user grants it.
					requestAlertWindowPermission();
					// The intent is created once and kept in MyApplication so the logout path can
					// stop the same service.
					if (MyApplication.huYanIntent == null){
						MyApplication.huYanIntent = new Intent(MyApplication.getAppContext(), LayerService.class);
					}
					if (SettingResult){
						// From API 26 a background start must use startForegroundService.
						if (Build.VERSION.SDK_INT >= 26) {
							startForegroundService(MyApplication.huYanIntent);
						} else {
							startService(MyApplication.huYanIntent);
						}
					}else {
						Log.e("设置", "huYanMoShiCheckBox 无权限");
					}
				} else {
					stopService(MyApplication.huYanIntent);
				}
			}
		});
		dingShiTiXingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				userSettingEditor.putBoolean("dingShiTiXingSwitch", isChecked);
				userSettingEditor.commit();
				if (isChecked){
					// The reminder starts whatever the permission outcome; the log only records
					// SettingResult at this moment.
					requestAlertWindowPermission();
					Log.d("定时提醒", "requestAlertWindowPermission: " + SettingResult);
					MyApplication.getTimedReminder().startTimedReminder();
				} else {
					MyApplication.getTimedReminder().cancelTimedReminder();
				}
			}
		});

	}

	/**
	 * Below API 23, or when overlays are already allowed, it sets SettingResult at once; otherwise
	 * it shows a dialog whose confirm button opens the system overlay screen for this package.
	 */
	public void requestAlertWindowPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.canDrawOverlays(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("权限设置");
				builder.setMessage("请先到手机设置中开启“显示悬浮窗”权限。");
				builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				SettingResult = true;
			}
		} else {
			SettingResult = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Permission is checked again here instead of trusting resultCode; the eye-care service is
		// started only if its box is still checked and its intent was created.
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			if (!Settings.canDrawOverlays(this)) {
				Toast.makeText(this, "请到设置里面开启“显示悬浮窗”权限", Toast.LENGTH_LONG).show();
			} else {
				SettingResult = true;
				if (huYanMoShiCheckBox.isChecked() && MyApplication.huYanIntent != null) {
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(MyApplication.huYanIntent);
					} else {
						startService(MyApplication.huYanIntent);
					}
				}
			}
		}
	}

	/**
	 * n selects who asked: 0 is the silent startup check, 1 comes from a tap on the version row,
	 * which also shows the update dialog or the up-to-date toast.
	 */
	private void checkVersion(final int n) {
		RequestHandle handle =asyncHttpApi.checkversion(new MyJsonHttpResponseHandler(
				this) {
			@Override
			public void onSuccess(JSONObject response) {
				// Dismisses the progress dialog that the version row shows before calling with n =
				// 1.
				SetActivity.this.customDialog.dismiss();
				try {
					VersionBean new_bean = JsonUtil.parseJson(
							response.toString(), VersionBean.class);
					SetActivity.this.body = new_bean.getData();
					// Example: installed code 12 and server "13" gives 12 < 13, so the badge shows
					// and, for n = 1, the update dialog opens.
					if (versionNumber < Integer.parseInt(SetActivity.this.body.getVersionNum())) {
						newTv.setVisibility(View.VISIBLE);
						if (n == 1) {
							showBanbenDialog(SetActivity.this.body);
						}
					} else {
						newTv.setVisibility(View.GONE);
						if (n == 1) {
							ToastUtil.showLong(SetActivity.this.getApplication(),"已是最新版本");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showLong(SetActivity.this.getApplication(),"已是最新版本");
				}
			}

			@Override
			protected void onFailure(String msg) {
				SetActivity.this.customDialog.dismiss();
				ToastUtil.show(SetActivity.this, msg);
			}

			// Re-issues the same request with the same n.
			@Override
			protected void onRestart() {
				checkVersion(n);
			}
		});
		// The handle is stored in the handles list that the activity shares with its base class.
		handles.add(handle);
	}

	/**
	 * The button labelled as leaving only closes the dialog; the negative button is the upgrade
	 * path and passes the download url to the service.
	 */
	private void showBanbenDialog(final VersionBean.VersionBody body) {
		BanBenDialog.Builder builder = new BanBenDialog.Builder(this);
		builder.setMessage(body.getUpdateContent());
		builder.setR(0);
		builder.setTitle("新版本：" + body.getVersion());
		builder.setPositiveButton("酷酷的离开", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("愉快的升级",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The action string is implicit, so setPackage restricts it to this app's
						// own service.
						Intent in = new Intent("com.renrenor.homework.service.DownloadService");
						in.setPackage(getPackageName());
						in.putExtra("url", body.getUrl());
						startService(in);
					}
				});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.set_banbenLy:
				try{
					// No cached result yet: show progress and fetch with n = 1, whose callbacks
					// close the progress dialog and answer the user.
					if (body==null) {
						customDialog.showToastBgProgress();
						checkVersion(1);
						return;
					}
					// A non-numeric version number throws here and falls to the same up-to-date
					// toast.
					if (versionNumber < Integer.parseInt(body.getVersionNum())) {
						showBanbenDialog(body);
					}else{
						ToastUtil.showLong(getApplication(),"已是最新版本");
					}
				}catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showLong(getApplication(),"已是最新版本");
				}
				break;
			case R.id.set_customer_serviceLy:
				startActivity(new Intent(SetActivity.this,
						CustomerServiceActivity.class));
				break;
			case R.id.set_aboutLy:
				startActivity(new Intent(SetActivity.this, AboutActivity.class));
				break;
			case R.id.set_yijianLy:
				startActivity(new Intent(SetActivity.this,
						YiJianActivity.class));
				break;
			case R.id.set_privacyLy:
				startActivity(new Intent(SetActivity.this,
						PrivacyActivity.class));
				break;
			// Logout clears local state first (avatar cache, notifications, counters, contact
			// prefs), then tells other components, logs out remotely, clears login data and opens
			// the login screen.
			case R.id.set_exitLy:
				//清除头像缓存
				BitmapUtil.clearHeadCache(userIcon);
				NotificationManager systemService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				systemService.cancel(1);
				systemService.cancel(2);
				OnlineService.messageCount = 0;
				OnlineService.workCount = 0;
				// The edit field is reassigned here, so after logout it no longer points at sp.
				edit = getSharedPreferences("contacts", Context.MODE_PRIVATE)
						.edit();
				// Both contact files are cleared and then get their boolean flags set back to
				// true.
				edit.clear();
				edit.putBoolean("go", true);
				edit.commit();
				edit = getSharedPreferences("quncontacts", Context.MODE_PRIVATE)
						.edit();
				edit.clear();
				edit.putBoolean("go6", true);
				edit.putBoolean("go7", true);
				edit.putBoolean("go8", true);
				edit.putBoolean("go9", true);
				edit.commit();
				sendBroadcast(new Intent("exit"));
				sendBroadcast(new Intent("stopServiece"));
				asyncHttpApi.logout();
				LoginSp.getInstance(this).clear();
				// Wrapped so that a failure while stopping the reminder or the eye-care service
				// does not block the move to the login screen.
				try{
					MyApplication.getTimedReminder().cancelTimedReminder();
					MyApplication.getAppContext().stopService(MyApplication.huYanIntent);
				}catch (Exception e){
					e.printStackTrace();
				}
				Intent in = new Intent(this, LoginActivity.class);
				in.putExtra("url", UrlTool.LOGINURL);
				in.putExtra("name", "帮帮会");
				startActivity(in);
				finish();
				break;
			case R.id.set_clearcacheLy:
				showDeletPop();
				break;

			default:
				break;
		}
	}

	/**
	 * 清除缓存确认弹出菜单
	 */
	private void initDeletPop() {
		// Built once in onCreate and reused; showDeletPop only shows or hides it.
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(R.layout.delete_popup_window,null);
		mDeletePopupWindow = new PopupWindow(mView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// A background drawable is set so the popup can be dismissed by outside touches and the
		// back key.
		mDeletePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置popupWindow的显示和消失动画
		mDeletePopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btnConfirm = (Button) mView.findViewById(R.id.btn_pop_ok);
		Button btnCan = (Button) mView.findViewById(R.id.btn_pop_no);
		btnConfirm.setText("清除缓存");
		btnCan.setText("取消");
		// 点击背景关闭
		mView.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDeletePopupWindow.dismiss();
			}
		});

		// 确定按钮
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			// Hides the size readout and shows progress, stops downloads, empties the download
			// table and the cookies, then deletes cache_root on a task whose callback measures the
			// cache again.
			public void onClick(View v) {
				mDeletePopupWindow.dismiss();
				cacheTv.setVisibility(View.GONE);
				cleanIv.setVisibility(View.GONE);
				cleanProgressBar.setVisibility(View.VISIBLE);
				try {
					downloadManager.deleteAllHandler();
					deletFujian();
					CleanCacheTask mTask = new CleanCacheTask(new CleanCacheTask.CleanCacheListener() {
						@Override
						public void onback() {
							ToastUtil.show(SetActivity.this, "清除成功");
							cleanProgressBar.setVisibility(View.GONE);
							getCache();
						}
					}, SetActivity.this);
					ToastUtil.show(SetActivity.this, "正在清除缓存");
					CookieManager cookieManager = CookieManager
							.getInstance();
					cookieManager.removeSessionCookie();
					cookieManager.removeAllCookie();
					mTask.execute(MyApplication.cache_root);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.show(SetActivity.this, "清除成功");
					cleanProgressBar.setVisibility(View.GONE);
					getCache();
				}
			}
		});
		// 取消按钮
		btnCan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDeletePopupWindow.dismiss();
			}
		});
	}
	/**
	 * Returns early when the download table does not exist; otherwise deletes all of its rows and
	 * returns the database to the pool.
	 */
	private void deletFujian() {
		TASQLiteDatabase db = TAApplication.getApplication()
				.getSQLiteDatabasePool().getSQLiteDatabase();
		if (!db.hasTable(KejianInfo.class)) {
			return;
		}
		db.delete(KejianInfo.class, null);
		db.free();
		TAApplication.getApplication().getSQLiteDatabasePool()
				.releaseSQLiteDatabase(db);
	}

	// 获取个人缓存数据大小
	private void getCache() {
		GetCacheTask mTask = new GetCacheTask(
				new GetCacheTask.GetCacheListener() {
					@Override
					public void onback(String cacheSize) {
						cacheTv.setVisibility(View.VISIBLE);
						cleanIv.setVisibility(View.VISIBLE);
						cacheTv.setText(cacheSize);
					}
				}, this);
		mTask.execute(MyApplication.cache_root);
	}

	/**
	 * Acts as a toggle: a second call while the popup is open closes it.
	 */
	private void showDeletPop() {
		if (mDeletePopupWindow.isShowing()) {
			mDeletePopupWindow.dismiss();
		} else {
			// Focusable is set before showing so the popup takes the back key and touches.
			mDeletePopupWindow.setFocusable(true); // 使其聚集
			mDeletePopupWindow.showAtLocation( // 显示popupWindow
					(View) findViewById(R.id.title_text), Gravity.BOTTOM,
					0, 0);
		}
	}

}
