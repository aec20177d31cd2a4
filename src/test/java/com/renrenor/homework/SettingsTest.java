/*
 * Tests of the Me tab and the settings screen: the user's profile, changing the avatar from the
 * album or the camera, logging out, leaving with two back presses, update download, editing the
 * phone, QR scanning, the prompt for a missing app, clearing the cache, the eye-filter overlay,
 * the rest reminder, the help switch, and the about, service and feedback screens. `me` and
 * `settings` log in as the teacher and open the screen. `popup` clicks a view in the latest popup,
 * so it must follow the click that opened it. Where a test changes server state shared by other
 * tests, as with the app version, it puts the value back in a finally block.
 */
package com.renrenor.homework;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrenor.homework.activity.AboutActivity;
import com.renrenor.homework.activity.CaptureActivity;
import com.renrenor.homework.activity.CustomerServiceActivity;
import com.renrenor.homework.activity.LoginActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.RefactorUserActivity;
import com.renrenor.homework.activity.SetActivity;
import com.renrenor.homework.activity.YiJianActivity;
import com.renrenor.homework.service.DownloadService;
import com.renrenor.homework.service.LayerService;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.TimedReminder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6–J8, J48–J57: the Me tab and the settings. */
public class SettingsTest extends AppTest {
	/**
	 * Storage access is granted before any avatar pick, which reads and writes image files.
	 */
	static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** The teacher's Me tab. */
	static MainActivity me() throws Exception {
		loginAs("teacher");
		MainActivity m = start(MainActivity.class, new Intent());
		click(m, R.id.maintab_btn3);
		return m;
	}

	static SetActivity settings() throws Exception {
		loginAs("teacher");
		return start(SetActivity.class, new Intent());
	}

	static void popup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		// Reads a TextView straight from the activity, unlike `text` in `AppTest`, which takes a
		// view.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void picture(OutputStream out) {
		// An 80x80 JPEG, written to whatever stream the caller opens.
		Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	@Test
	public void j48_meShowsTheUser() throws Exception {
		MainActivity m = me();
		assertEquals("王老师", text(m, R.id.self_name));
		assertEquals("13800000001", text(m, R.id.self_tel_tv));
		assertEquals("阳光小学(教师)", text(m, R.id.self_school));
	}

	@Test
	public void j49_changeAvatar() throws Exception {
		MainActivity m = me();
		shadowOf(m.getApplication()).grantPermissions(STORAGE);
		click(m, R.id.self_header);
		popup(R.id.btn_pop_gallery);
		File picture = new File(m.getCacheDir(), "me.jpg");
		picture(new FileOutputStream(picture));
		// The album's reply is the file's Uri, and the app must then ask for a crop.
		shadowOf(m).receiveResult(started(m), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = started(m);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop replies with no data; the server's avatar file must then match the picked file
		// byte for byte.
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> "头像上传成功".equals(toast()));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), server.file("t1.jpg"));
		waitFor(() -> ((ImageView) m.findViewById(R.id.self_header)).getDrawable() instanceof BitmapDrawable);
		// A new login must already carry the uploaded avatar's link.
		assertTrue(post("login", "username=teacher&password=123456").contains(server.base() + "honeybee/data/upload/avatar/t1.jpg"));
		click(m, R.id.maintab_btn1);
		click(m, R.id.maintab_btn3);// 换个标签再回来：还是刚传的头像
		waitFor(() -> ((ImageView) m.findViewById(R.id.self_header)).getDrawable() instanceof BitmapDrawable);
	}

	/** The camera's photo goes to the crop and the upload (SelfFragment kept its Uri in a local only). */
	@Test
	public void avatarFromCamera() throws Exception {
		MainActivity m = me();
		shadowOf(m.getApplication()).grantPermissions(STORAGE);
		shadowOf(m.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		click(m, R.id.self_header);
		popup(R.id.btn_pop_camera);
		Intent capture = started(m);
		// The app chooses where the camera writes; the test writes a real image at that Uri.
		Uri photo = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		picture(m.getContentResolver().openOutputStream(photo));
		shadowOf(m).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = started(m);
		// The crop must work on the camera's photo Uri.
		assertEquals(photo, crop.getData());
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> "头像上传成功".equals(toast()));
		// The avatar flow must not show the eye filter's permission toast.
		assertFalse(ShadowToast.showedToast("未被授予权限，护眼功能不可用"));
	}

	@Test
	public void j6_logOut() throws Exception {
		SetActivity s = settings();
		// The session is read before logout, which clears login data.
		String sid = LoginSp.getInstance(s).getLoginInfo().getJsessionId();
		click(s, R.id.set_exitLy);
		assertEquals(LoginActivity.class.getName(), started(s).getComponent().getClassName());
		assertNull(LoginSp.getInstance(s).getLoginBody());
		// The first broadcast after logout has action "exit".
		assertEquals("exit", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		// The server drops the session after the logout request is handled.
		waitFor(() -> server.accounts.session(sid) == null);
	}

	@Test
	public void j7_backTwiceLeaves() throws Exception {
		MainActivity m = me();
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(m.isFinishing());
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m.isFinishing());
		// The default is true, so this passes only if leaving wrote false under "islogin".
		assertFalse(m.getSharedPreferences("islogin", 0).getBoolean("islogin", true));
	}

	@Test
	public void j8_updateDownloads() throws Exception {
		// Version 2 on the server is newer than the installed app, so the settings screen shows
		// the new-version mark.
		server.accounts.version.put("versionNum", "2");
		server.accounts.version.put("version", "2.0");
		try {
			SetActivity s = settings();
			waitFor(() -> s.findViewById(R.id.set_newTv).getVisibility() == View.VISIBLE);
			click(s, R.id.set_banbenLy);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("新版本：2.0", ((TextView) d.findViewById(R.id.banben_titleTv)).getText().toString());
			d.findViewById(R.id.negativeButton).performClick();// 愉快的升级
			Intent download = shadowOf(s).getNextStartedService();
			// The package manager resolves the started intent to `DownloadService`.
			assertEquals(DownloadService.class.getName(), s.getPackageManager().resolveService(download, 0).serviceInfo.name);
			// Robolectric records a started service without running it, so the test builds it and
			// calls `startCommand` itself.
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> shadowOf(nm).getNotification("下载完成,请更新!", 0) != null);
			File apk = new File(Environment.getExternalStorageDirectory(), s.getString(R.string.apk_name));
			// The saved APK must equal the file the server offers.
			assertArrayEquals(server.file("homework.apk"), Files.readAllBytes(apk.toPath()));
			assertEquals(Uri.fromFile(apk), shadowOf(shadowOf(nm).getNotification("下载完成,请更新!", 0).contentIntent)
					.getSavedIntent().getData());// 点通知安装
		} finally {
			// Version 1 is put back for the other tests, even when an assert fails.
			server.accounts.version.put("versionNum", "1");
			server.accounts.version.put("version", "1.0");
		}
	}

	@Test
	public void j50_editPhone() throws Exception {
		loginAs("parent");
		RefactorUserActivity a = start(RefactorUserActivity.class, new Intent());
		EditText tel = (EditText) a.findViewById(R.id.refator_telTv);
		tel.setText("");
		// An empty phone is refused with a toast before any request.
		click(a, R.id.refator_savaBt);
		assertEquals("电话不能为空", toast());
		tel.setText("13912345678");
		click(a, R.id.refator_savaBt);
		waitFor(() -> "修改成功".equals(toast()));
		assertEquals("13912345678", LoginSp.getInstance(a).getLoginInfo().getTel());
		// The new phone is kept in local login info and on the server, as the next login reply
		// shows.
		assertTrue(post("login", "username=parent&password=123456").contains("\"tel\":\"13912345678\""));
	}

	@Test
	public void j51_scanQrCode() throws Exception {
		MainActivity m = me();
		shadowOf(m.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		click(m, R.id.self_zxing_ly);
		CaptureActivity c = start(CaptureActivity.class, started(m));
		SurfaceView preview = (SurfaceView) c.findViewById(R.id.capture_preview);
		// The fake surface exists only once its callbacks run, and the screen opens its camera
		// there.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(c, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		String link = server.base() + "class/101";
		// The QR image is as large as the preview, so each module falls on whole pixels.
		BitMatrix qr = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame holds width*height luma bytes, then half as many chroma bytes; for a 4x2
		// preview that is 8 + 4 = 12. Only the luma is drawn, 0 for dark modules and 255 for
		// light.
		byte[] frame = new byte[size.width * size.height * 3 / 2];// NV21：先是亮度
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		Intent open = started(c);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(link, open.getDataString());
		// A decoded link opens in a view intent, and the scanner closes itself.
		assertTrue(c.isFinishing());
	}

	@Test
	public void j52_weikeNotInstalled() throws Exception {
		MainActivity m = me();
		// With activities checked, an intent that nothing resolves fails, as it would on a phone
		// lacking that app, and the screen asks to download it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(m, R.id.self_week_ly);
		assertEquals("是否下载微课客户端？", LoginTest.dialog());
		ComponentName browser = new ComponentName("browser", "browser.Browse");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		// A browser registered for http and https view intents lets the download link resolve.
		shadowOf(m.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(m.getPackageManager()).addIntentFilterForActivity(browser, web);
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();// 下载：浏览器打开下载页
		assertEquals("https://dwz.cn/2e17w5", started(m).getDataString());
	}

	@Test
	public void j53_clearCache() throws Exception {
		File old = new File(MyApplication.cache_fileimg, "old.jpg");
		// A 4096-byte file in the image cache gives the screen a cache size to show and something
		// to delete.
		Files.write(old.toPath(), new byte[4096]);
		SetActivity s = settings();
		waitFor(() -> s.findViewById(R.id.set_cacheTv).getVisibility() == View.VISIBLE);
		click(s, R.id.set_clearcacheLy);
		// Clearing only starts after the confirm popup's OK button.
		popup(R.id.btn_pop_ok);
		waitFor(() -> "清除成功".equals(toast()));
		assertFalse(old.exists());
	}

	@Test
	public void j54_eyeFilter() throws Exception {
		// The overlay permission is granted, so the switch starts the filter service.
		ShadowSettings.setCanDrawOverlays(true);
		SetActivity s = settings();
		click(s, R.id.set_huYanMoShiCheckBox);
		Intent layer = shadowOf(s).getNextStartedService();
		assertEquals(LayerService.class.getName(), layer.getComponent().getClassName());
		// The service is built by hand, since Robolectric only records the start; idling the
		// looper lets it show its dialog.
		Robolectric.buildService(LayerService.class, layer).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LayerService.dialog.isShowing());
		MainActivity m = start(MainActivity.class, new Intent());// 下次启动时重新打开
		assertEquals(LayerService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
		// Unchecking the switch stops the service.
		click(s, R.id.set_huYanMoShiCheckBox);
		assertEquals(LayerService.class.getName(), shadowOf(s).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void j55_restReminder() throws Exception {
		SetActivity s = settings();
		click(s, R.id.set_dingShiTiXingCheckBox);
		RunnableScheduledFuture<?> reminder = ReflectionHelpers.getStaticField(TimedReminder.class, "scheduledFuture");
		// The reminder is scheduled on a static future about 30 minutes ahead, checked as more
		// than 29 minutes.
		assertTrue(reminder.getDelay(TimeUnit.SECONDS) > 29 * 60);
		// Running the future directly skips the wait; its dialog is posted to the main looper.
		reminder.run();// 30 分钟到了
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.dialog_message)).getText().toString().startsWith("您已经连续使用手机 30 分钟了"));
		click(s, R.id.set_dingShiTiXingCheckBox);
		// Turning the reminder off clears the static future.
		assertNull(ReflectionHelpers.getStaticField(TimedReminder.class, "scheduledFuture"));
	}

	@Test
	public void j56_helpSwitch() throws Exception {
		SetActivity s = settings();
		click(s, R.id.set_helpSw);
		// The switch stores "help" in the preferences file named "teacher"; the default is false.
		assertTrue(s.getSharedPreferences("teacher", 0).getBoolean("help", false));
	}

	@Test
	public void j57_aboutFeedbackService() throws Exception {
		SetActivity s = settings();
		click(s, R.id.set_aboutLy);
		assertEquals("帮帮会 V1.0", text(start(AboutActivity.class, started(s)), R.id.about_version));
		click(s, R.id.set_customer_serviceLy);
		assertEquals("客户服务", text(start(CustomerServiceActivity.class, started(s)), R.id.title_text));
		click(s, R.id.set_yijianLy);
		YiJianActivity y = start(YiJianActivity.class, started(s));
		click(y, R.id.title_right_text);
		// Empty feedback is refused with a toast.
		assertEquals("请输入您的意见", toast());
		((EditText) y.findViewById(R.id.yijian_conedit)).setText("作业提醒能否提前一天");
		((EditText) y.findViewById(R.id.yijian_teledit)).setText("13800000001");
		click(y, R.id.title_right_text);
		// On success the feedback screen finishes, and the server holds the text as its newest
		// entry.
		waitFor(() -> y.isFinishing());
		assertEquals("作业提醒能否提前一天", server.accounts.feedback.get(server.accounts.feedback.size() - 1).get("content"));
	}
}
