/*
 * Robolectric tests of the class-notice flow for class 101: a teacher lists, writes and publishes
 * notices, and a parent reads and confirms them. Each test first sets the login and the chosen
 * class through enter. enter stores the child and class in LoginSp and returns the session id,
 * which goes into server calls and into the expected detail URLs. Notices are seeded either
 * through the server's sendJiaXiao call (send) or by driving the write screen. Assertions read
 * both the screens' list adapters and the fake server's notice and message lists, taking the
 * newest entry as the last one.
 */
package com.renrenor.homework;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.activity.ParentJiaXiaoActivity;
import com.renrenor.homework.activity.TeacherJiaXiaoListActivity;
import com.renrenor.homework.activity.WriteJiaXiaoActivity;
import com.renrenor.homework.tools.LoginSp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoticesTest extends AppTest {
	/** Logs in and picks class 101 (and the parent's child), as the home page does. */
	private static String enter(String user, boolean sure) throws Exception {
		loginAs(user);
		LoginSp sp = LoginSp.getInstance(RuntimeEnvironment.getApplication());
		// The child is stored for every user, parent or not; only the parent's screens in these
		// tests read it.
		sp.setChild("s1", "李小明");
		// sure fills both class flags. The last test shows that with false the teacher's notice
		// list hides its 发通知 button.
		sp.setClass(101, "三年级一班", sure, sure);
		// The returned id is read after the login above, so it is the session the server knows for
		// this user and the one the detail URLs must carry.
		return sp.getLoginInfo().getJsessionId();
	}

	private static void send(String title) throws Exception {
		// send logs in as the teacher each time, so a test that calls it and then enters as
		// another user ends up as that other user. The title is URL-encoded because it holds
		// Chinese text, and the content is fixed to "x".
		post("sendJiaXiao", "jsessionId=" + enter("teacher", true) + "&classId=101&informTitle="
				+ URLEncoder.encode(title, "UTF-8") + "&informContent=x");
	}

	private static <T extends Activity> T open(Class<T> c) {
		// An explicit intent with no extras, so the opened screen works only from the class and
		// login left in LoginSp.
		return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	private static ListAdapter items(View root, int id) {
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter. Unwrapping it
		// makes position 0 the first notice and not the header. The result is null while no
		// adapter is set.
		ListView list = ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String firstTitle(View root, int id) {
		ListAdapter a = items(root, id);
		// Returns null for a missing or empty list, so waitFor conditions can compare the expected
		// title with equals and need no null check.
		return a == null || a.getCount() == 0 ? null : text(a.getView(0, null, null), R.id.item_jiaxiao_title);
	}

	@Test
	public void j37_teacherNoticeList() throws Exception {
		send("J37通知");
		// The id of the notice just sent is taken from the last entry of server.notices.all, which
		// relies on new notices being appended.
		int id = (Integer) server.notices.all.get(server.notices.all.size() - 1).get("id");
		String sid = enter("teacher", true);
		TeacherJiaXiaoListActivity a = open(TeacherJiaXiaoListActivity.class);
		View root = a.getWindow().getDecorView();
		assertEquals("三年级一班通知", text(root, R.id.title_text));
		waitFor(() -> "J37通知".equals(firstTitle(root, R.id.layout_inform_list)));
		items(root, R.id.layout_inform_list).getView(0, null, null).performClick();
		Intent i = started(a);
		assertEquals(H5DetailActivity.class.getName(), i.getComponent().getClassName());
		// The teacher's detail URL ends in 10000, while the parent's in j39 ends in 3. For notice
		// id 7 and session abc the fragment is #/notice/7/101/abc/10000.
		assertEquals(server.base() + "estarfe/js/app/bbh/index.html#/notice/" + id + "/101/" + sid + "/10000",
				i.getStringExtra("url"));
	}

	@Test
	public void j38_writeNoticeWithPictures() throws Exception {
		enter("teacher", true);
		TeacherJiaXiaoListActivity list = open(TeacherJiaXiaoListActivity.class);
		click(list, R.id.title_right_text);
		// The list starts the writer for a result. Its request code is kept so RESULT_OK can later
		// be fed back to the list, which makes the list reload.
		IntentForResult write = shadowOf(list).getNextStartedActivityForResult();
		ActivityController<WriteJiaXiaoActivity> c = Robolectric.buildActivity(WriteJiaXiaoActivity.class, write.intent).setup();
		WriteJiaXiaoActivity w = c.get();
		// the + tile, then 相册: the picker (type 5)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GridView grid = (GridView) w.findViewById(R.id.writewenzhang_grid);
		// With no pictures chosen, position 0 of the grid is the + tile.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_createjob_img).performClick();
		// The MediaStore must hold the two pictures before the gallery button opens the picker.
		HomeworkBase.gallery(2);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_gallery).performClick();
		HomeworkBase.pickIn(c, 2);// the picker answers with two pictures
		// 3 is the two picked pictures plus the + tile.
		assertEquals(3, grid.getAdapter().getCount());
		((EditText) w.findViewById(R.id.writewenzhang_title)).setText("春游通知");
		((EditText) w.findViewById(R.id.writewenzhang_content)).setText("周五春游\n带午饭");
		// The message count is taken before publishing, so only the messages this publish produces
		// are examined below.
		int before = server.messages.all.size();
		click(w, R.id.title_right_text);
		waitFor(w::isFinishing);
		assertEquals("发布成功", toast());
		Map<String, Object> n = server.notices.all.get(server.notices.all.size() - 1);
		assertEquals("春游通知", n.get("title"));
		String content = (String) n.get("noticeContent");
		// The newline typed into the content is stored as <br/>, and the pictures follow the text
		// as img tags.
		assertTrue(content.startsWith("周五春游<br/>带午饭<img"));
		// Captures each image path under the teacher t1's folder. The loop needs two matches, and
		// each must name a file the server stored.
		Matcher img = Pattern.compile("src=\"(/schoolclass/data/image/t1/[^\"]+)\"").matcher(content);
		for (int i = 0; i < 2; i++) {
			assertTrue(img.find());
			assertNotNull(server.file(img.group(1)));
		}
		// each parent and student of the class is told (message 43, the red dot)
		List<String> told = new ArrayList<String>();
		// Only the messages added since publishing are scanned, and only type "43" counts.
		for (Map<String, Object> m : server.messages.all.subList(before, server.messages.all.size()))
			if ("43".equals(m.get("type")))
				told.add((String) m.get("userId"));
		assertTrue(told.contains("p1") && told.contains("s1") && !told.contains("t1"));
		// back on the list, the new notice heads it
		shadowOf(list).callOnActivityResult(write.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> "春游通知".equals(firstTitle(list.getWindow().getDecorView(), R.id.layout_inform_list)));
	}

	@Test
	public void j39_parentReadsAndConfirmsNotice() throws Exception {
		send("J39通知");
		// send logged in as the teacher; enter now switches to the parent with both class flags
		// false.
		String sid = enter("parent", false);
		ParentJiaXiaoActivity a = open(ParentJiaXiaoActivity.class);
		ViewPager pager = (ViewPager) a.findViewById(R.id.parent_viewpager);
		// The pager holds two pages: index 0 lists unconfirmed notices and index 1 lists confirmed
		// ones. The wait needs both pages and the new notice at the top of the first.
		waitFor(() -> pager.getChildCount() == 2 && "J39通知".equals(firstTitle(pager.getChildAt(0), R.id.jiaxiao_list)));
		items(pager.getChildAt(0), R.id.jiaxiao_list).getView(0, null, null).performClick();
		Intent i = started(a);
		String url = i.getStringExtra("url");
		// Group 1 captures the receiver id that confirmNotice needs. The $ makes 3 the last
		// segment of the URL.
		Matcher m = Pattern.compile("#/notice/(\\d+)/101/" + sid + "/3$").matcher(url);
		assertTrue(url, m.find());
		H5DetailActivity h = start(H5DetailActivity.class, i);
		WebView web = (WebView) h.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// the page's 确认 button confirms on the server, then tells the app through its bridge
		post("confirmNotice", "jsessionId=" + sid + "&receiverId=" + m.group(1));
		Object js = shadowOf(web).getJavascriptInterface("jsObj");
		// getMethod finds only public methods. setAccessible lets invoke work even when the bridge
		// object's class is not public.
		Method succeed = js.getClass().getMethod("succeed", String.class);
		succeed.setAccessible(true);
		succeed.invoke(js, "{\"msgType\":\"refreshNotice\"}");
		click(h, R.id.title_back);
		// After the refreshNotice message, going back reports RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());
		// the notice moves to the 已确认 tab
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		waitFor(() -> "J39通知".equals(firstTitle(pager.getChildAt(1), R.id.jiaxiao_list)));
		assertFalse("J39通知".equals(firstTitle(pager.getChildAt(0), R.id.jiaxiao_list)));
	}

	@Test
	public void emptyNoticeDraftAndClassFlag() throws Exception {
		enter("teacher", true);
		WriteJiaXiaoActivity w = open(WriteJiaXiaoActivity.class);
		click(w, R.id.title_right_text);
		// Checks run in order: an empty title is refused before the content is looked at.
		assertEquals("标题不能为空", toast());
		((EditText) w.findViewById(R.id.writewenzhang_title)).setText("草稿通知");
		click(w, R.id.title_right_text);
		// With a title but no content and no pictures, the second check refuses.
		assertEquals("内容或图片不能为空", toast());
		// leaving with a title: 保存草稿, and the next notice starts from it
		click(w, R.id.title_back);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_ok).performClick();
		// Confirming the leave popup saves the draft and finishes the writer at once.
		assertTrue(w.isFinishing());
		assertEquals("草稿通知", text(open(WriteJiaXiaoActivity.class).getWindow().getDecorView(), R.id.writewenzhang_title));
		// a class where the teacher is not the sure teacher: no 发通知
		enter("teacher", false);
		// With both class flags false the teacher may read notices but gets no button to write
		// one.
		assertEquals(View.GONE, open(TeacherJiaXiaoListActivity.class).findViewById(R.id.title_right_text).getVisibility());
	}
}
