/*
 * Covers the app's start: the splash's choice between the main and login screens from a saved
 * session, the privacy consent dialog and its renewal when the server publishes a newer policy,
 * and the directories and image loader the application sets up. agreed() and direct preference
 * writes put the app in the state each case needs before the splash starts.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrenor.homework.activity.LoginActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.PrivacyActivity;
import com.renrenor.homework.activity.StartActivity2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1, J2, J59: the app's start. */
public class StartTest extends AppTest {
	/** The screen the activity opens next, letting the main looper's clock run (the splash waits 2 s). */
	static String next(Activity a) throws Exception {
		// Advances the main looper 500 ms per check so the splash delay passes within the wait,
		// stopping once any activity has been started.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		return started(a).getComponent().getClassName();
	}

	static void agreed() {
		// agreeState 1 stands for consent already given, so the splash goes on to its session
		// check.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putInt("agreeState", 1).commit();
	}

	@Test
	public void j1_autoLoginWithSavedSession() throws Exception {
		agreed();
		loginAs("teacher");
		// A login time of now keeps the saved session inside the 15-day window, so the splash
		// tries it and the server decides: main while the session lives, login once it is ended.
		RuntimeEnvironment.getApplication().getSharedPreferences("time", 0).edit()
				.putLong("loginTime", System.currentTimeMillis()).commit();
		assertEquals(MainActivity.class.getName(), next(start(StartActivity2.class, new Intent())));
		server.accounts.endSessions("t1");// 服务器上已退出：保存的会话被拒绝
		assertEquals(LoginActivity.class.getName(), next(start(StartActivity2.class, new Intent())));
	}

	@Test
	public void j2_privacyConsent() throws Exception {
		StartActivity2 a = start(StartActivity2.class, new Intent());
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.open_window).performClick();
		// The dialog's link opens the privacy page, whose text must load; agreeing stores
		// agreeState 1, and the splash then opens login because nobody is logged in.
		PrivacyActivity p = start(PrivacyActivity.class, started(a));
		waitFor(() -> text(p.getWindow().getDecorView(), R.id.privacyContent).startsWith("帮帮会隐私政策"));
		d.findViewById(R.id.agree_button).performClick();
		assertEquals(1, a.getSharedPreferences("config", 0).getInt("agreeState", 0));
		assertEquals(LoginActivity.class.getName(), next(a));
		a.getSharedPreferences("config", 0).edit().putInt("agreeState", 0).commit();
		StartActivity2 b = start(StartActivity2.class, new Intent());
		ShadowDialog.getLatestDialog().findViewById(R.id.not_agree_button).performClick();
		assertTrue(b.isFinishing());// 不同意：退出
		// 隐私政策出了新版本：主页 2 秒后查到，下次启动再征求同意
		loginAs("teacher");
		// Consent is stored for policy version 1 while the server reports 2, so the main screen,
		// checking after about 2 s, must reset agreeState to 0; the finally block restores version
		// 1.
		a.getSharedPreferences("config", 0).edit().putInt("agreeState", 1).putInt("privacyVersion", 1).commit();
		server.accounts.privacy.put("version", "2");
		try {
			start(MainActivity.class, new Intent());
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return a.getSharedPreferences("config", 0).getInt("agreeState", 1) == 0;
			});
		} finally {
			server.accounts.privacy.put("version", "1");
		}
	}

	@Test
	public void j59_appSetup() {
		// Each cache and image directory must exist as a directory once the application has
		// started, and the image loader must be initialised.
		for (String dir : new String[] { MyApplication.app_img, MyApplication.cache_fileaudio,
				MyApplication.cache_fileimg, MyApplication.cache_filedown })
			assertTrue(dir, new File(dir).isDirectory());
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
