package com.renrenor.homework;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renrenor.homework.tools.LoginSp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Homework tests: the class and child the home page would choose, homework set up on the server. */
public abstract class HomeworkBase extends AppTest {
	/** Logs in and picks class 101 (and the child s1) as the home page does. */
	static void as(String user) throws Exception {
		loginAs(user);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginSp sp = LoginSp.getInstance(RuntimeEnvironment.getApplication());
		sp.setClass(101, "三年级一班", user.equals("teacher"), user.equals("teacher"));
		sp.setChild("s1", "李小明");
	}

	/** The teacher sets a text homework for class 101 (isVideo 1: reading) with n pictures; returns its amId. */
	static int setWork(String text, int isVideo, int pictures) throws Exception {
		String sid = sid("teacher");
		StringBuilder imgs = new StringBuilder("[");
		for (int i = 0; i < pictures; i++)
			imgs.append(i > 0 ? "," : "").append("{\"path\":\"").append(upload(sid, jpeg())).append("\"}");
		post("createJob", "jsessionId=" + sid + "&contents=" + java.net.URLEncoder.encode(text, "UTF-8") + "&endDate="
				+ (System.currentTimeMillis() + 86400000L) + "&subjectId=1&platform=3&audioLength=0&contentType=1&sectionId=0"
				+ "&friContId=101&isVideo=" + isVideo + (pictures > 0 ? "&imgs=" + java.net.URLEncoder.encode(imgs + "]", "UTF-8") : ""));
		return server.homework.works.get(server.homework.works.size() - 1).amId;
	}

	static String sid(String user) throws Exception {
		return post("login", "username=" + user + "&password=123456").replaceAll(".*\"jsessionId\":\"([^\"]+)\".*", "$1");
	}

	/** The student s1's record (amUserId) of a homework. */
	static int rec(int amId) {
		for (stubserver.Homework.Record r : server.homework.records)
			if (r.work.amId == amId && r.studentId.equals("s1"))
				return r.id;
		return 0;
	}

	static int setWork(String text, int isVideo) throws Exception {
		return setWork(text, isVideo, 0);
	}

	/** Uploads a picture to the image server as the app does; returns the stored file's name. */
	static String upload(String sid, File f) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.base() + "upImage?jsessionId=" + sid).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		java.io.OutputStream out = c.getOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"img\"; filename=\"" + f.getName() + "\"\r\n\r\n").getBytes("UTF-8"));
		out.write(java.nio.file.Files.readAllBytes(f.toPath()));
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		String answer = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		return answer.replaceAll(".*\"path\":\"[^\"]*/([^\"/]+)\".*", "$1");
	}

	/** A real small JPEG file. */
	static File jpeg() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + System.nanoTime() + ".jpg");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** The phone's gallery: the MediaStore's pictures (real JPEG files), oldest first. */
	public static class Gallery extends ContentProvider {
		static final List<String> pictures = new ArrayList<String>();

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : pictures)
				c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { pictures.add(v.getAsString(MediaStore.Images.Media.DATA)); return uri; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Takes n pictures into the gallery; returns their paths. */
	static String[] gallery(int n) throws Exception {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		String[] paths = new String[n];
		for (int i = 0; i < n; i++) {
			paths[i] = jpeg().getPath();
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, paths[i]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		return paths;
	}

	/** The phone is on Wi-Fi. */
	static void wifi() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
	}

	static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** Like waitFor, but time passes on the screen meanwhile (pull-to-refresh animations, timers). */
	static void waitTime(java.util.concurrent.Callable<Boolean> c) throws Exception {
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			return c.call();
		});
	}

	/** The teacher's homework list of class 101, as the home page opens it. */
	static com.renrenor.homework.activity.TeacherActivity list() throws Exception {
		as("teacher");
		final com.renrenor.homework.activity.TeacherActivity a = start(com.renrenor.homework.activity.TeacherActivity.class,
				new android.content.Intent(RuntimeEnvironment.getApplication(), com.renrenor.homework.activity.TeacherActivity.class));
		waitFor(() -> a.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE);
		return a;
	}

	/** The list of a screen: the teacher's homework, a help thread or comments. */
	static ListView lv(Activity a) {
		View v = a.findViewById(R.id.teacher_mian_list);
		v = v != null ? v : a.findViewById(R.id.listview);
		v = v != null ? v : a.findViewById(R.id.pinglun_listview);
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) v).getRefreshableView();
	}

	/** A row of a list as its adapter makes it. */
	static View row(ListView lv, int pos) {
		ListAdapter a = lv.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		return a.getView(pos, null, lv);
	}

	/** An item of a grid or list as shown on the screen. */
	static View cell(android.widget.AdapterView<?> g, int pos) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View v = g.getChildAt(pos - g.getFirstVisiblePosition());
		return v != null ? v : g.getAdapter().getView(pos, null, g);
	}

	/** The homework a list shows. */
	static List<Integer> amIds(ListView lv) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < count(lv); i++)
			ids.add(((com.renrenor.homework.bean.HomeWork) lv.getAdapter().getItem(i + lv.getHeaderViewsCount())).getAmId());
		return ids;
	}

	static int count(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	/** Clicks a view in the popup window shown last. */
	static void popupClick(int id) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		p.getContentView().findViewById(id).performClick();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		return start(cls, started(from));
	}
}
