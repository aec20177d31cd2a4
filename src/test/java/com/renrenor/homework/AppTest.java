package com.renrenor.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.activity.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrenor.homework.tools.LoginSp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the stub server in-process, the app's settings pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;

	static {
		// Started once per JVM on port 0, which means any free port. The properties below are set
		// before any test starts the app.
		try {
			server = StubServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("renrenor.server", server.base());
		// Push also goes to loopback, so nothing leaves the machine.
		System.setProperty("renrenor.push", "127.0.0.1");
	}

	/** The app keeps singletons across tests in one JVM; each test starts from a new install. */
	@Before
	public void freshInstall() throws Exception {
		for (String f : new String[] { "homework.tools.LoginSp.loginSp", "homework.net.AsyncHttpApi.asyncHttpDemo",
				"homework.db.WriteJiaXiaoDBManage.dbManage", "homework.db.WriteShuoShuoDBManage.dbManage",
				"homework.db.WriteWenzhangDBManage.dbManage", "ta.util.download.ZiyuanDownloadManager.downloadManager",
				"homework.db.CreateJobDBManage.dbManage", "homework.tools.VoicePlayUtil.mediaPlayer" }) {
			int dot = f.lastIndexOf('.');
			// Example: homework.tools.LoginSp.loginSp becomes class
			// com.renrenor.homework.tools.LoginSp, field loginSp. Names starting with ta. go
			// directly under com.
			java.lang.reflect.Field field = Class.forName("com." + (f.startsWith("ta.") ? "" : "renrenor.") + f.substring(0, dot))
					.getDeclaredField(f.substring(dot + 1));
			field.setAccessible(true);
			// Nulling each static makes the next getInstance build a new one for this test.
			field.set(null, null);
		}
		MyApplication.currentUserType = "noneUser";
		MyApplication.loginInfo = null;
	}

	/** Image loads still running would post to the main looper of the next test, before its app is there. */
	@After
	public void stopImageLoads() throws Exception {
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().stop();
		// Gives stopped loader threads time to post what they still had, then runs those posts
		// now, inside this test.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** FileProvider keeps each authority's folders in a static map: they were this test's folders, not the next one's. */
	@After
	public void forgetFileProviderFolders() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Runs the main looper (where loopj delivers its callbacks) until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds. The condition is checked after each idle, every 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Logs in as the program does after a successful login (LoginSp keeps the server's answer). */
	protected static void loginAs(String username) throws Exception {
		// Every stub user logs in with the password 123456.
		String json = post("login", "username=" + username + "&password=123456");
		LoginSp.getInstance(RuntimeEnvironment.getApplication()).setLoginInfo(username, "123456", json);
		int type = LoginSp.getInstance(RuntimeEnvironment.getApplication()).getLoginInfo().getUserType();
		// Type 1 means student, 3 means parents, and any other value means teacher.
		MyApplication.currentUserType = type == 1 ? "student" : type == 3 ? "parents" : "teacher";
		MyApplication.loginInfo = LoginSp.getInstance(RuntimeEnvironment.getApplication()).getLoginInfo();
	}

	protected static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		// The \A delimiter reads the whole body as one token. An empty body throws.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** What the next screen gets on a phone: a copy of the intent, its extras parcelled. */
	protected static Intent copy(Intent intent) {
		Parcel parcel = Parcel.obtain();
		// The parcel round trip fails if an extra cannot be parcelled, the same way a real start
		// would.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	/** The activity the given one started last. */
	protected static Intent started(Activity a) {
		// Consumes the intent, so a second call gives the one started before it, or null.
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
