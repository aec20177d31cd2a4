/*
 * Drives the resource screens end to end against the test server: the class's resource list, the
 * detail page with its download and open button, comments on a resource, the downloaded-resources
 * screen with its delete mode, and the network and deleted-resource cases. Every test begins with
 * list(), which logs in as the parent, forces a Wi-Fi connection and waits until the list has
 * drawn a known row. Rows are looked up again by title through row() at each check rather than
 * kept, since the adapter builds a new view each time. href() maps a title to its server path so
 * downloaded bytes can be compared with the server's copy.
 */
package com.renrenor.homework;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.AllPingLunActivity;
import com.renrenor.homework.activity.ZiYuanActivity;
import com.renrenor.homework.activity.ZiYuanDetailActivity;
import com.renrenor.homework.activity.ZiYuanOkActivity;
import com.ta.util.download.ZiyuanDownloadManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ResourcesTest extends AppTest {

	/**
	 * Sets the active network to a connected Wi-Fi one; the download buttons check the network
	 * type, and networkAndGoneResources swaps in a mobile connection and no connection to reach
	 * the other branches.
	 */
	private static void wifi() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The list's row of the resource with this title, as the list draws it now. */
	private static View row(ZiYuanActivity a, String title) {
		// Asks the adapter for a fresh view of each position instead of reading the list's
		// laid-out children, so rows not yet on screen are still found; a view without the name
		// field is skipped.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v.findViewById(R.id.item_pop_name) != null && text(v, R.id.item_pop_name).equals(title))
				return v;
		}
		// null means no row has that title; callers use it both to wait for the list to load and
		// to check that a resource is absent.
		return null;
	}

	/**
	 * Searches every resource the server holds, whichever class it belongs to; null when no title
	 * matches.
	 */
	private static String href(String title) {
		for (Map<String, Object> r : server.resources.all)
			if (r.get("title").equals(title))
				return (String) r.get("href");
		return null;
	}

	/**
	 * Opens the list as the parent on Wi-Fi and returns only once the row titled 朗读要求.txt exists,
	 * so the server's answer has been drawn.
	 */
	private static ZiYuanActivity list() throws Exception {
		PhotosTest.inClass("parent");
		wifi();
		ZiYuanActivity a = start(ZiYuanActivity.class, new Intent());
		waitFor(() -> row(a, "朗读要求.txt") != null);
		return a;
	}

	@Test
	public void j20_listDetailDownload() throws Exception {
		ZiYuanActivity a = list();
		// A server resource must have a row exactly when its classId is 101, so the list shows
		// this class's resources and none from the other class.
		for (Map<String, Object> r : server.resources.all) // the class's resources, not the other class's
			assertEquals(r.get("classId").equals(101), row(a, (String) r.get("title")) != null);
		row(a, "数学复习提纲.pdf").findViewById(R.id.item_pop_ly2).performClick();
		// The click only records an intent; the test then builds the detail activity from it, as
		// it does for every screen change here.
		ZiYuanDetailActivity detail = start(ZiYuanDetailActivity.class, started(a));
		assertEquals("数学复习提纲.pdf", text(detail.getWindow().getDecorView(), R.id.ziyuan_detail_name));
		click(detail, R.id.ziyuan_detail_bt);
		// The button's text turning to 打开文件 (open file) marks the finished download, and the
		// progress must then read 100%.
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.ziyuan_detail_bt).equals("打开文件"));
		assertEquals("100%", text(detail.getWindow().getDecorView(), R.id.ziyuan_detail_proNum));
		// The file is saved under the download root's 資源-named folder 资源 with the title as its
		// name, and its bytes must equal the server's file at that resource's href.
		File file = new File(ZiyuanDownloadManager.FILE_ROOT + "资源/", "数学复习提纲.pdf");
		assertArrayEquals(server.file(href("数学复习提纲.pdf")), Files.readAllBytes(file.toPath()));
		// The same button now opens the file with ACTION_VIEW, the type from the .pdf name and the
		// local path as the data.
		click(detail, R.id.ziyuan_detail_bt);
		Intent open = started(detail);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertEquals(file.getAbsolutePath(), open.getData().getPath());

		// The server count for these ids is read first, so the check after the send holds however
		// many comments the fixture already has.
		int before = server.comments.count(12, 7001);
		click(detail, R.id.title_right_text); // J19 on a resource
		AllPingLunActivity comments = start(AllPingLunActivity.class, started(detail));
		((EditText) comments.findViewById(R.id.et_message)).setText("已打印");
		click(comments, R.id.send_Bt);
		// The detail's title counter must go up by one, for example 2 before gives 3条评论 (3
		// comments), showing the detail refreshed after the comment screen sent its message.
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.title_right_text).equals(before + 1 + "条评论"));
		assertEquals(before + 1, server.comments.count(12, 7001));
		// The state button on a row downloads straight from the list; the row must then read 已下载
		// (downloaded) and the toast 下载完成 (download complete).
		a.onResume(); // back to the list: a download there shows in its rows
		row(a, "朗读要求.txt").findViewById(R.id.item_pop_state).performClick();
		waitFor(() -> "下载完成".equals(toast()) && text(row(a, "朗读要求.txt"), R.id.item_pop_state).equals("已下载"));
	}

	@Test
	public void j21_downloadedList() throws Exception {
		ZiYuanActivity a = list();
		// This one download is the only entry the downloaded screen must later list.
		row(a, "朗读要求.txt").findViewById(R.id.item_pop_state).performClick();
		waitFor(() -> text(row(a, "朗读要求.txt"), R.id.item_pop_state).equals("已下载"));
		// The new list built by list() must still mark the row 已下载, so that state comes from what
		// persisted and not from the old download manager; the first list a is still used to open
		// the downloaded screen.
		freshInstall(); // a restart: a new download manager; the database and the files stay
		assertEquals("已下载", text(row(list(), "朗读要求.txt"), R.id.item_pop_state));
		click(a, R.id.title_right_text);
		ZiYuanOkActivity ok = start(ZiYuanOkActivity.class, started(a));
		ListView done = ok.findViewById(R.id.layout_ziyuan_ok_list);
		// The downloaded list fills asynchronously; a count of one is the file downloaded earlier
		// in this test.
		waitFor(() -> done.getAdapter().getCount() == 1);
		View item = done.getAdapter().getView(0, null, done);
		assertEquals("朗读要求.txt", text(item, R.id.item_pop_name));
		item.findViewById(R.id.item_offline_in_contentLy).performClick();
		ZiYuanDetailActivity detail = start(ZiYuanDetailActivity.class, started(ok));
		// An already downloaded item opens in the open-file state, and a .txt opens as text/plain.
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.ziyuan_detail_bt).equals("打开文件"));
		click(detail, R.id.ziyuan_detail_bt);
		assertEquals("text/plain", started(detail).getType());

		// The title button switches to selection; deleting with nothing chosen only toasts, and
		// after the left bottom button the right one deletes, leaving the empty layout shown and
		// the file gone from disk.
		click(ok, R.id.title_right_text);
		click(ok, R.id.ziyuan_bottom_right);
		assertEquals("请选择要删除的选项", toast());
		click(ok, R.id.ziyuan_bottom_left);
		click(ok, R.id.ziyuan_bottom_right);
		assertEquals(View.VISIBLE, ok.findViewById(R.id.layout_nookziyuan).getVisibility());
		assertFalse(new File(ZiyuanDownloadManager.FILE_ROOT + "资源/", "朗读要求.txt").exists());
	}

	@Test
	public void networkAndGoneResources() throws Exception {
		ZiYuanActivity a = list();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On a mobile connection the state button refuses with a not-Wi-Fi toast; with no network
		// it shows a different toast whose text ends in a space and is matched exactly.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		row(a, "春游安排.html").findViewById(R.id.item_pop_state).performClick();
		assertEquals("当前网络不是wifi", toast());
		shadowOf(cm).setActiveNetworkInfo(null);
		row(a, "春游安排.html").findViewById(R.id.item_pop_state).performClick();
		assertEquals("无网络连接 ", toast());

		// Back on Wi-Fi, resource 3 is removed from the server before the click, so the download
		// fails and the row's state must become 失败 (failed).
		wifi();
		server.resources.remove(3); // its teacher deleted it while the list was open
		row(a, "春游安排.html").findViewById(R.id.item_pop_state).performClick();
		waitFor(() -> text(row(a, "春游安排.html"), R.id.item_pop_state).equals("失败"));
		// The failed resource's detail hides the progress area and keeps the button shown.
		row(a, "春游安排.html").findViewById(R.id.item_pop_ly2).performClick();
		ZiYuanDetailActivity detail = start(ZiYuanDetailActivity.class, started(a));
		assertEquals(View.GONE, detail.findViewById(R.id.ziyuan_detail_pLy).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ziyuan_detail_bt).getVisibility());
		// Opening the detail directly with type 1 and currObjId 3, the removed resource, must
		// finish the activity and toast that the content was deleted.
		ZiYuanDetailActivity gone = start(ZiYuanDetailActivity.class, new Intent().putExtra("type", 1).putExtra("currObjId", 3));
		waitFor(gone::isFinishing);
		assertEquals("内容已被删除", toast());
	}
}
