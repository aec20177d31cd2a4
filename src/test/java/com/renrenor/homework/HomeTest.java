/*
 * Tests of the home tab: the class home page and its refresh, switching class or child, the
 * message center and the home tiles. `home` logs in, opens the main screen and waits until the
 * praise text is shown and every request of the first fragment has finished. `api` and `talk` act
 * through the server as whoever `loginAs` last logged in, which can be another user than the one
 * whose screen is open. `inFeed` reads the feed through the static adapter of `HomeFragment`, so
 * it sees the latest home page opened.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renrenor.homework.activity.FileWenzhangActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MessageListActivity;
import com.renrenor.homework.activity.ParentActivity;
import com.renrenor.homework.activity.ParentJiaXiaoActivity;
import com.renrenor.homework.activity.PicTopActivity;
import com.renrenor.homework.activity.ShuoShuoDetailActivity;
import com.renrenor.homework.activity.TeacherActivity;
import com.renrenor.homework.activity.TeacherJiaXiaoListActivity;
import com.renrenor.homework.activity.WenzhangListActivity;
import com.renrenor.homework.activity.WriteShuoShuoActivity;
import com.renrenor.homework.activity.ZiYuanActivity;
import com.renrenor.homework.bean.PhotoPic;
import com.renrenor.homework.bean.ShuoShuoBean;
import com.renrenor.homework.fragment.BaseFragment;
import com.renrenor.homework.fragment.HomeFragment;
import com.renrenor.homework.tools.LoginSp;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
	/** Opens the main screen as the login leaves it, and waits for the class home page and all its requests. */
	static MainActivity home(String user) throws Exception {
		loginAs(user);
		MainActivity a = start(MainActivity.class, new Intent());
		BaseFragment page = (BaseFragment) a.getSupportFragmentManager().getFragments().get(0);
		// Both conditions are needed: the praise text alone can appear while other requests of the
		// page are still running.
		waitFor(() -> shown(a, R.id.biaoyangTv).length() > 0 && page.handles.stream().allMatch(h -> h.isFinished()));
		// Draining the main looper lets the replies already received reach the views before the
		// test looks at them.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Calls the server as the logged-in user would from another phone. */
	static void api(String call, String form) throws Exception {
		// The session comes from stored login info, so the call is made as the last `loginAs` user
		// and not as the owner of an open screen.
		String answer = post("honeybee/support/mobileapp/" + call, form + "&jsessionId="
				+ LoginSp.getInstance(RuntimeEnvironment.getApplication()).getLoginInfo().getJsessionId());
		// The server's reply is the assertion message, and success means it contains "result":1.
		assertTrue(answer, answer.contains("\"result\":1"));
	}

	/** Posts a 说说 in a class as the logged-in user; answers its id. */
	static int talk(int classId, String content) throws Exception {
		api("send_talkshow.do", "auth=0&classId=" + classId + "&talkShowContent=" + content);
		// The id is that of the last talk in the server's store, which is the one just posted.
		return (Integer) server.posts.talks.get(server.posts.talks.size() - 1).get("id");
	}

	/** The view of a list's item, as the list shows it. */
	static View item(AdapterView<?> list, int position) {
		// A new row view is built from the adapter each time, so clicks on it reach the adapter's
		// own handlers.
		return list.getAdapter().getView(position, null, list);
	}

	static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text each item of a list shows in the view of this id (null for a header). */
	static List<String> texts(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(item(list, i).findViewById(id) == null ? null : text(item(list, i), id));
		return texts;
	}

	static boolean inFeed(String content) {
		// `getList` can be null before the first load, which is why j10 waits for it before
		// calling this.
		for (ShuoShuoBean b : HomeFragment.shuoShuoAdapter.getList())
			if (content.equals(b.getContent()))
				return true;
		return false;
	}

	static void switchClass(MainActivity a, int position) {
		click(a, R.id.home_title_spinner);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The position follows the popup's class order; position 1 is class 102 in the tests here.
		item((ListView) pop.getContentView().findViewById(R.id.teacher_pop_list), position)
				.findViewById(R.id.teacher_pop_item_Ly).performClick();
	}

	/** A finger pulling the view down from its top, as far as the screen goes. */
	static void pull(View v) {
		// 先让界面走完几帧，页面的滚动动画停下
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((PullToRefreshBase<?>) v).getRefreshableView().computeScroll();
		// Every event shares one down time `t`, as one gesture's events do.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The finger moves from y 20 to 1990 in 198 steps of 10 px, then lifts at 2000, farther
		// than the refresh threshold.
		for (int y = 20; y < 2000; y += 10)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	@Test
	public void j9_homePage() throws Exception {
		// Seeds a message for the teacher in class 101 before the page loads.
		server.messages.add("t1", 41, 1, 101, 1, null, null, null);
		Map<String, Object> photo = new HashMap<String, Object>();
		photo.put("id", 900001);
		photo.put("photoId", 900001);
		photo.put("classId", 101);
		photo.put("url", server.base() + "home/banner101.png");
		// Photo 900001 is the newest in class 101, so the photo wall shows it first.
		server.photos.add(photo);
		MainActivity a = home("teacher");
		assertEquals("三年级一班", shown(a, R.id.home_title_text));
		assertEquals(server.home.praise.get("101").get(0), shown(a, R.id.biaoyangTv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_home_topView).getVisibility());
		// 班级文章不足3篇时以系统文章补足；照片墙先是最新的照片
		assertTrue(((ListView) a.findViewById(R.id.fragment_home_list2)).getCount() >= 3);
		assertEquals(900001, ((PhotoPic) ((AdapterView<?>) a.findViewById(R.id.fragment_home_gridView)).getItemAtPosition(0)).getId());
		waitFor(() -> a.findViewById(R.id.fragment_home_work_num).getVisibility() == View.VISIBLE);
		// 下拉刷新：别人刚发的说说出现
		loginAs("parent");
		String content = "下拉刷新 " + System.nanoTime();
		talk(101, content);
		pull(a.findViewById(R.id.pull_refresh_scrollview));
		waitFor(() -> inFeed(content));
	}

	@Test
	public void j10_switchClassAndChild() throws Exception {
		loginAs("teacher");
		String content = "二班的说说 " + System.nanoTime();
		// Posted in class 102, the talk must not be in the class 101 feed at first.
		talk(102, content);
		MainActivity a = home("teacher");
		waitFor(() -> HomeFragment.shuoShuoAdapter.getList() != null);
		assertTrue(!inFeed(content));
		switchClass(a, 1);
		// After the switch, both the praise text and the feed must come from class 102.
		waitFor(() -> shown(a, R.id.biaoyangTv).equals(server.home.praise.get("102").get(0)) && inFeed(content));
		assertEquals("三年级二班", shown(a, R.id.home_title_text));
		assertEquals(102, LoginSp.getInstance(a).getChildClass().getId());
		// 二班没有文章：系统文章在本地打开
		ListView articles = (ListView) a.findViewById(R.id.fragment_home_list2);
		// Class 102 has no articles of its own, so the first row is a system article whose text is
		// a string resource.
		item(articles, 0).performClick();
		FileWenzhangActivity f = start(FileWenzhangActivity.class, started(a));
		assertEquals(a.getString(R.string.wenzhang1), shown(f, R.id.filewenzhang_contentTv));
		// 家长看到孩子的班级
		MainActivity p = home("parent");
		assertEquals("三年级一班", shown(p, R.id.home_title_text));
		// A parent's title shows the child's class and a head view, and the chosen child is s1.
		assertEquals(View.VISIBLE, p.findViewById(R.id.home_title_head).getVisibility());
		assertEquals("s1", LoginSp.getInstance(p).getChildUser().getUserId());
	}

	@Test
	public void j22_messageCenter() throws Exception {
		loginAs("teacher");
		int talk = talk(101, "老师的说说");
		loginAs("parent");
		String comment = "家长的评论 " + System.nanoTime();
		api("send_comment.do", "classId=101&objType=32&objId=" + talk + "&currObjId=" + talk + "&content=" + comment);
		// The expected count is every message the server holds for t1 in class 101, except types
		// 41 and 43 and those already handed out; it is counted before the page opens.
		long held = server.messages.all.stream().filter(x -> "t1".equals(x.get("userId"))
				&& "101".equals(x.get("classId")) && !"41".equals(x.get("type")) && !"43".equals(x.get("type"))
				&& !server.messages.handed.contains(x.get("id"))).count();
		MainActivity a = home("teacher");
		click(a, R.id.home_title_edit);
		MessageListActivity m = start(MessageListActivity.class, started(a));
		ListView list = ((PullToRefreshListView) m.findViewById(R.id.message_list_listview)).getRefreshableView();
		waitFor(() -> texts(list, R.id.item_pinglun_contentTv).contains(comment));
		// The wrapped adapter leaves out the header, so its count equals the server's count.
		assertEquals(held, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// 点开评论消息：到那条说说
		item(list, texts(list, R.id.item_pinglun_contentTv).indexOf(comment)).performClick();
		// Opening a comment message leads to the talk it belongs to, carried as "talkId".
		Intent detail = started(m);
		assertEquals(ShuoShuoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(talk, detail.getIntExtra("talkId", 0));
		// 清空后再打开：删掉的不再回来，只有新到的一条
		click(m, R.id.title_right_text);
		// The right title button opens a popup, and `edit_delemessage` clears the list.
		SettingsTest.popup(R.id.edit_delemessage);
		// One new comment message arrives after the clear; only it may appear when the list is
		// opened again.
		server.messages.add("t1", 32, 1, 101, talk, talk, null, server.comments.all.get(server.comments.all.size() - 1));
		ListView again = ((PullToRefreshListView) start(MessageListActivity.class, new Intent())
				.findViewById(R.id.message_list_listview)).getRefreshableView();
		waitFor(() -> ((HeaderViewListAdapter) again.getAdapter()).getWrappedAdapter().getCount() == 1);
	}

	@Test
	public void messageCenterIsEmptyWhenTheServerHoldsNothing() throws Exception {
		MainActivity a = home("teacher");
		// Position 1 is class 102, which holds no messages.
		switchClass(a, 1);
		click(a, R.id.home_title_edit);
		MessageListActivity m = start(MessageListActivity.class, started(a));
		waitFor(() -> m.findViewById(R.id.layout_nomessage).getVisibility() == View.VISIBLE);
		// With no messages, the clear button is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.title_right_text).getVisibility());
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		// The arrays are parallel: tile i opens `teacher[i]` for a teacher; a parent is checked on
		// the first two tiles only.
		int[] tiles = { R.id.fragment_home_work, R.id.fragment_home_jiaxiao, R.id.fragment_home_ziyuan,
				R.id.fragment_home_picturemoreLy, R.id.fragment_home_wenzhangmore, R.id.fragment_home_shuoshuo_write };
		Class<?>[] teacher = { TeacherActivity.class, TeacherJiaXiaoListActivity.class, ZiYuanActivity.class,
				PicTopActivity.class, WenzhangListActivity.class, WriteShuoShuoActivity.class };
		Class<?>[] parent = { ParentActivity.class, ParentJiaXiaoActivity.class };
		MainActivity t = home("teacher");
		for (int i = 0; i < teacher.length; i++) {
			click(t, tiles[i]);
			assertEquals(teacher[i].getName(), started(t).getComponent().getClassName());
		}
		MainActivity p = home("parent");
		for (int i = 0; i < parent.length; i++) {
			click(p, tiles[i]);
			assertEquals(parent[i].getName(), started(p).getComponent().getClassName());
		}
	}
}
