package com.renrenor.homework;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.PhotoWallActivity;
import com.renrenor.homework.activity.TeacherActivity;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.tools.LoginSp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Homework tests: the class and child the home page picks, homework the teacher set on the server. */
public abstract class HomeworkBase extends AppTest {
	/** Logs in and picks class 101 (and the child s1) as the home page does; the SD card is in. */
	static void as(String user) throws Exception {
		loginAs(user);
		// With storage mounted, jpeg() can write under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginSp sp = LoginSp.getInstance(RuntimeEnvironment.getApplication());
		// Both flags are true only for the teacher.
		sp.setClass(101, "三年级一班", user.equals("teacher"), user.equals("teacher"));
		sp.setChild("s1", "李小明");
	}

	static String sid(String user) throws Exception {
		// Cuts the jsessionId out of the login reply. With no match, replaceAll returns the whole
		// reply. Because .* does not cross line breaks, the reply must be one line.
		return post("login", "username=" + user + "&password=123456").replaceAll(".*\"jsessionId\":\"([^\"]+)\".*", "$1");
	}

	/** The teacher sets a homework (isVideo 1: reading) with n pictures; returns its amId. */
	static int setWork(String text, int isVideo, int pictures) throws Exception {
		// A fresh teacher session, independent of who the app is logged in as.
		String sid = sid("teacher"), imgs = "";
		for (int i = 0; i < pictures; i++)
			imgs += (i > 0 ? "," : "") + "{\"path\":\"" + upload(sid, jpeg()) + "\"}";
		// The homework ends one day (86,400,000 ms) from now. Text and picture list are
		// URL-encoded; the other fields go as they are.
		post("createJob", "jsessionId=" + sid + "&contents=" + URLEncoder.encode(text, "UTF-8") + "&endDate="
				+ (System.currentTimeMillis() + 86400000L) + "&subjectId=1&contentType=1&friContId=101&isVideo=" + isVideo
				+ "&imgs=" + URLEncoder.encode("[" + imgs + "]", "UTF-8"));
		// The amId of the last work the stub server recorded.
		return server.homework.works.get(server.homework.works.size() - 1).amId;
	}

	static int setWork(String text, int isVideo) throws Exception {
		return setWork(text, isVideo, 0);
	}

	/** The student s1's record (amUserId) of a homework. */
	static int rec(int amId) {
		for (stubserver.Homework.Record r : server.homework.records)
			if (r.work.amId == amId && r.studentId.equals("s1"))
				return r.id;
		// 0 when s1 has no record of that homework.
		return 0;
	}

	/** Uploads a picture to the image server as the app does; returns the stored file's name. */
	static String upload(String sid, File f) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "upImage?jsessionId=" + sid).openConnection();
		c.setDoOutput(true);
		// A single-part multipart body built by hand. The part is named img, carries no
		// Content-Type of its own, and ends with the closing --XyZ-- boundary.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = c.getOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"img\"; filename=\"" + f.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
		out.write(Files.readAllBytes(f.toPath()));
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		// Reading the reply sends the request. Only the last segment of the stored path is kept:
		// "upload/p1.jpg" gives "p1.jpg".
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().replaceAll(".*\"path\":\"[^\"]*/([^\"/]+)\".*", "$1");
	}

	/** A real small JPEG file. */
	static File jpeg() throws Exception {
		// nanoTime in the name makes a new file on every call.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + System.nanoTime() + ".jpg");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// An 8×8 bitmap compressed as JPEG at quality 90.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** The phone's gallery: the MediaStore's pictures, oldest first. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so it is shared by every provider instance and outlives a test. Insert appends,
		 * which keeps the oldest first.
		 */
		static final List<String> pictures = new ArrayList<String>();

		public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and order; always one DATA column, one row per picture.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : pictures)
				c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri uri) { return null; }
		/**
		 * Keeps only the DATA path and answers the Uri it was given.
		 */
		public Uri insert(Uri uri, ContentValues v) { pictures.add(v.getAsString(MediaStore.Images.Media.DATA)); return uri; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Takes n pictures into the gallery; returns their paths. */
	static String[] gallery(int n) throws Exception {
		// Registered under the MediaStore authority, so the app's image queries reach Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		String[] paths = new String[n];
		for (int i = 0; i < n; i++) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, paths[i] = jpeg().getPath());
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		return paths;
	}

	static void wifi() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** Holds a record button down for ms (the microphone records meanwhile), then lets go. */
	static void hold(View button, long ms) throws Exception {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A real sleep, because recording runs on the wall clock. Idling the main looper for a
		// second then runs the work posted meanwhile.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Lets the release handling finish before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
	}

	/** The teacher's homework list, as the home page opens it. */
	static TeacherActivity list() throws Exception {
		as("teacher");
		TeacherActivity a = start(TeacherActivity.class, new Intent(RuntimeEnvironment.getApplication(), TeacherActivity.class));
		// The list has loaded once the progress layout is gone.
		waitFor(() -> a.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE);
		return a;
	}

	/** The list of a screen: the teacher's homework, a help thread or comments. */
	static ListView lv(Activity a) {
		// Tries the three list ids in this order; the first present wins.
		View v = a.findViewById(R.id.teacher_mian_list);
		v = v != null ? v : a.findViewById(R.id.listview);
		return ((PullToRefreshListView) (v != null ? v : a.findViewById(R.id.pinglun_listview))).getRefreshableView();
	}

	/** A row of a list as its adapter makes it. */
	static View row(ListView lv, int pos) {
		// pos counts data rows only; the header count is added to reach the adapter position.
		return lv.getAdapter().getView(pos + lv.getHeaderViewsCount(), null, lv);
	}

	static int count(ListView lv) {
		// Data rows only: headers and footers are left out.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** An item of a grid or list as shown on the screen. */
	static View cell(AdapterView<?> g, int pos) {
		// Idling lets layout run. A row on screen is returned as is; one scrolled off is built
		// fresh by the adapter and is not attached to the grid.
		shadowOf(Looper.getMainLooper()).idle();
		View v = g.getChildAt(pos - g.getFirstVisiblePosition());
		return v != null ? v : g.getAdapter().getView(pos, null, g);
	}

	/** The homework a list shows. */
	static List<Integer> amIds(ListView lv) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < count(lv); i++)
			ids.add(((HomeWork) lv.getItemAtPosition(i + lv.getHeaderViewsCount())).getAmId());
		return ids;
	}

	/** Taps a homework in a list; returns the screen it opens. */
	static <T extends Activity> T open(Activity from, ListView lv, int amId, Class<T> cls) {
		// amId must be in the list; indexOf answers -1 otherwise.
		row(lv, amIds(lv).indexOf(amId)).performClick();
		return next(from, cls);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Clicks a view in the popup window shown last. */
	static void popupClick(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return start(cls, started(from));
	}

	/** In the picker the screen opened: ticks the first n pictures, 完成, and hands its answer back. */
	static void pickIn(ActivityController<?> below, int n) throws Exception {
		PhotoWallActivity wall = start(PhotoWallActivity.class, copy(started(below.get())));
		for (int i = 0; i < n; i++)
			cell((GridView) wall.findViewById(R.id.photo_wall_grid), i).findViewById(R.id.photo_wall_item_photo).performClick();
		click(wall, R.id.title_right_text);
		waitFor(() -> shadowOf(wall).peekNextStartedActivity() != null);// 有的先上传
		answer(below, started(wall));
	}

	/**
	 * Hands an answer sent with FLAG_ACTIVITY_CLEAR_TOP to the screen below, as Android does for the launch
	 * mode the package manager reports: singleTop takes it in onNewIntent; standard is finished and created
	 * anew from the answer alone.
	 */
	static void answer(ActivityController<?> below, Intent back) throws Exception {
		// The answer must be addressed to the screen below.
		assertEquals(below.get().getClass().getName(), back.getComponent().getClassName());
		if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode
				== ActivityInfo.LAUNCH_SINGLE_TOP) {
			below.newIntent(back);
		} else {
			// Standard mode: the old screen is torn down, and a new one gets only the answer
			// intent with no saved state.
			below.pause().stop().destroy();
			Robolectric.buildActivity(below.get().getClass(), back).setup();
		}
	}
}
