/*
 * Robolectric tests of the chat features: the conversation list, the address book, contact and
 * group screens, starting a chat, sending text, pictures and voice, resending after a failed send,
 * and class broadcasts. The helpers drive the real screens: `contacts` and `pick` search the
 * address book and hand back the screen it launches, `items` collects the `ChatBean` rows of a
 * pull-to-refresh list, and `sid` with `teacherSays` act as another user through the server's API.
 * All tests share the server's message store `server.chat.all`, so each test either clears it or
 * records its size first and counts new messages from there.
 */
package com.renrenor.homework;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.ChatListActivity;
import com.renrenor.homework.activity.ContactsActivity;
import com.renrenor.homework.activity.CreateInformActivity;
import com.renrenor.homework.activity.InformListActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.QunContactsActivity;
import com.renrenor.homework.activity.UserInformActivity;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.fragment.BaseFragment;
import com.renrenor.homework.net.AsyncHttpApi;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {
	/** A session of this user on the server (to act as them through the server's API). */
	static String sid(String user) throws Exception {
		// The session id sits at data.loginInfo.jsessionId in the login reply; every account in
		// these tests uses the same password.
		return new JSONObject(post("login", "username=" + user + "&password=123456")).getJSONObject("data")
				.getJSONObject("loginInfo").getString("jsessionId");
	}

	static ContactsActivity contacts(String code) {
		// The "code" extra picks what a click in the address book does: in these tests "goDetail"
		// leads to the profile and group screens and "goChat" leads straight into a chat.
		return start(ContactsActivity.class, new Intent().putExtra("code", code));
	}

	/** Clicks a contact or group of a class in the address book; the screen it starts. */
	static Intent pick(ContactsActivity a, String className, String name) throws Exception {
		ExpandableListView l = a.findViewById(R.id.home_expandableListView);
		// The adapter is filled by a request, so the search waits until at least one class group
		// is there.
		waitFor(() -> l.getExpandableListAdapter().getGroupCount() > 0);
		// A linear search over every group and child; the first row matching both the class name
		// and the user name wins.
		for (int g = 0; g < l.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(g); c++) {
				ContactsBean b = (ContactsBean) l.getExpandableListAdapter().getChild(g, c);
				if (b.getClassName().equals(className) && b.getUsername().equals(name)) {
					// The group is expanded first because a child of a collapsed group has no
					// position in the flat list.
					l.expandGroup(g);
					l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return started(a);
				}
			}
		// No match fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	/** The messages or conversations a pull-to-refresh list shows. */
	static List<ChatBean> items(Activity a, int id) {
		// The refreshable view's adapter also holds header rows, so only `ChatBean` items are
		// kept; the list's order is the adapter's order.
		ListView l = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		List<ChatBean> list = new ArrayList<ChatBean>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof ChatBean)
				list.add((ChatBean) l.getAdapter().getItem(i));
		return list;
	}

	static MainActivity chatTab() {
		MainActivity m = start(MainActivity.class, new Intent());
		// The second tab button opens the chat tab, which is fragment index 1 in the tests below.
		click(m, R.id.maintab_btn2);
		return m;
	}

	/** The latest one-to-one message of the teacher to the parent (sent as the app sends it). */
	static String teacherSays(String text) throws Exception {
		// The text goes into the form unencoded, so callers pass plain text such as "j40" plus a
		// number. It is returned so the caller can look for it on screen.
		post("SendOneChat", "jsessionId=" + sid("teacher") + "&messageType=1&audioLength=0&userId=p1&classId=101&message=" + text);
		return text;
	}

	@Test
	public void j40_conversationList() throws Exception {
		// With the store empty, the first load of the tab finds nothing and the empty placeholder
		// must be shown.
		server.chat.all.clear();
		loginAs("parent");
		MainActivity empty = chatTab();
		BaseFragment tab = (BaseFragment) empty.getSupportFragmentManager().getFragments().get(1);
		// The tab's first request handle finishing marks the end of its load.
		waitFor(() -> tab.handles.get(0).isFinished());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_nocomuniction).getVisibility());

		// `System.nanoTime` makes the text unique, so a message left by an earlier test cannot
		// match.
		String text = teacherSays("j40" + System.nanoTime());
		MainActivity m = chatTab();
		waitFor(() -> !items(m, R.id.layout_communication_listview).isEmpty());
		ListView l = ((PullToRefreshListView) m.findViewById(R.id.layout_communication_listview)).getRefreshableView();
		// Position 1 is the first conversation; position 0 is the list's header.
		View row = l.getAdapter().getView(1, null, l);
		assertEquals("王老师", text(row, R.id.item_communication_name));
		assertEquals(text, text(row, R.id.item_communication_msg));
		assertEquals("1", text(row, R.id.item_communication_unreadmsg));
		assertEquals(View.VISIBLE, m.findViewById(R.id.maintab_tip2).getVisibility());
		l.performItemClick(row, 1, 0);
		Intent chat = started(m);
		// A one-to-one conversation opens with messageType 5. The contact id combines class 101
		// and teacher t1 as "101_t1".
		assertEquals(5, chat.getIntExtra("messageType", 0));
		assertEquals("101_t1", ((ContactsBean) chat.getSerializableExtra("contactsBean")).getUserId());
	}

	@Test
	public void j40_closedWhileLoading() throws Exception {
		loginAs("parent");
		teacherSays("j40" + System.nanoTime());
		// A `PausedExecutorService` queues every `AsyncTask` until `runAll`, so the local-database
		// tasks finish only after the screen is gone.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);// 读库的任务等界面关了才跑
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		BaseFragment home = (BaseFragment) first.get().getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> home.handles.stream().allMatch(h -> h.isFinished()));
		// The main looper is drained before `destroy` so the UI work already posted runs against a
		// live activity.
		shadowOf(Looper.getMainLooper()).idle();
		// The activity is destroyed before its queued tasks run. The test has no asserts: it
		// passes if their results arriving on a dead screen throw nothing.
		first.pause().stop().destroy();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// 下拉刷新后退出
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		click(c.get(), R.id.maintab_btn2);
		BaseFragment tab = (BaseFragment) c.get().getSupportFragmentManager().getFragments().get(1);
		// Same order for the chat tab: wait for its load, then run its queued tasks, before the
		// refresh.
		waitFor(() -> tab.handles.get(0).isFinished());
		shadowOf(Looper.getMainLooper()).idle();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		HomeTest.pull(c.get().findViewById(R.id.layout_communication_listview));
		// The pull adds a second request handle; once that finishes, the screen is destroyed
		// before the tasks it queued run.
		waitFor(() -> tab.handles.size() == 2 && tab.handles.get(1).isFinished());
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void j41_addressBook() throws Exception {
		loginAs("teacher");
		ContactsActivity a = contacts("goDetail");
		// A group row opens the group member screen, and a person row opens the profile screen.
		assertEquals(QunContactsActivity.class.getName(), pick(a, "三年级一班", "师生群").getComponent().getClassName());
		assertEquals(UserInformActivity.class.getName(), pick(a, "三年级一班", "李小明").getComponent().getClassName());
		ExpandableListView l = a.findViewById(R.id.home_expandableListView);
		// The logged-in teacher must not be listed among the first class's contacts.
		for (int c = 0; c < l.getExpandableListAdapter().getChildrenCount(0); c++)
			assertFalse("王老师".equals(((ContactsBean) l.getExpandableListAdapter().getChild(0, c)).getUsername()));
		// The default is true, so this passes only if the screen stored false under "go".
		assertFalse(a.getSharedPreferences("contacts", 0).getBoolean("go", true));
	}

	@Test
	public void j42_contactDetails() throws Exception {
		loginAs("teacher");
		UserInformActivity u = start(UserInformActivity.class, pick(contacts("goDetail"), "三年级一班", "李小明家长"));
		// The phone number comes from a request, so the test waits for it before tapping.
		waitFor(() -> text(u.getWindow().getDecorView(), R.id.userinform_telTv).equals("13800000003"));
		// The call permission is granted before the call icon is tapped, so the tap can start the
		// dial intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		click(u, R.id.userinform_telIv);
		assertEquals("tel:13800000003", started(u).getDataString());
		click(u, R.id.userinform_duanxinIv);
		assertEquals("smsto:13800000003", started(u).getDataString());
		click(u, R.id.userinform_chatBt);
		assertEquals("李小明家长", started(u).getStringExtra("title"));
	}

	@Test
	public void j43_groupMembersAndMute() throws Exception {
		loginAs("teacher");
		Intent i = pick(contacts("goDetail"), "三年级一班", "家校群");
		QunContactsActivity q = start(QunContactsActivity.class, i);
		// The member count text is filled by a request; it gives one teacher and one parent.
		waitFor(() -> text(q.getWindow().getDecorView(), R.id.layout_qun_num).equals("1老师/1家长"));
		click(q, R.id.layout_qun_bt);
		waitFor(() -> text(q.getWindow().getDecorView(), R.id.layout_qun_bt).equals("取消屏蔽"));
		// The server records the mute under a key made of the teacher id and the group id "101_6".
		assertTrue(server.chat.muted.contains("t1:101_6"));
		// a new install: the server keeps the group muted
		freshInstall();
		loginAs("teacher");
		QunContactsActivity again = start(QunContactsActivity.class, i);
		waitFor(() -> text(again.getWindow().getDecorView(), R.id.layout_qun_bt).equals("取消屏蔽"));
		// the chat's banner unmutes it
		ChatListActivity c = start(ChatListActivity.class, new Intent().putExtra("messageType", 6).putExtra("classId", 101)
				.putExtra("title", "三年级一班家校群").putExtra("isScreen", 1));
		// isScreen=1 makes the chat show its muted banner; tapping it unmutes on the server and
		// hides the banner.
		click(c, R.id.chatlist_qunscrean_ly);
		waitFor(() -> c.findViewById(R.id.chatlist_qunscrean_ly).getVisibility() == View.GONE);
		assertFalse(server.chat.muted.contains("t1:101_6"));
	}

	@Test
	public void j44_startChat() throws Exception {
		loginAs("teacher");
		MainActivity m = chatTab();
		click(m, R.id.layout_communication_addIv);
		// The add icon opens a popup, and its message item starts the address book in "goChat"
		// mode.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.communication_add_message).performClick();
		Intent i = started(m);
		assertEquals("goChat", i.getStringExtra("code"));
		// The same intent starts a fresh address book for each pick. A group opens with
		// messageType 6 and a title made of the class and group names.
		Intent group = pick(start(ContactsActivity.class, i), "三年级一班", "家校群");
		assertEquals("三年级一班家校群", group.getStringExtra("title"));
		assertEquals(6, group.getIntExtra("messageType", 0));
		Intent one = pick(start(ContactsActivity.class, i), "三年级一班", "李小明家长");
		assertEquals(ChatListActivity.class.getName(), one.getComponent().getClassName());
		assertEquals(5, one.getIntExtra("messageType", 0));
	}

	@Test
	public void j45_chat() throws Exception {
		loginAs("teacher");
		ChatListActivity c = start(ChatListActivity.class, pick(contacts("goChat"), "三年级一班", "李小明家长"));
		// `n` is the store's size before sending; the messages of this test are then found at n,
		// n+1, n+2 and n+3.
		int n = server.chat.all.size();
		click(c, R.id.send_Bt);
		// A blank message only shows a toast and sends nothing.
		assertEquals("不能发送空白消息", toast());
		((EditText) c.findViewById(R.id.et_message)).setText("你好");
		click(c, R.id.send_Bt);
		waitFor(() -> server.chat.all.size() == n + 1);
		// a picture from the album
		click(c, R.id.pic_Bt);
		GridView panel = c.findViewById(R.id.ll_facechoose);
		// Grid item 1 of the picture panel is the album choice; the album's result is then faked
		// below.
		panel.getAdapter().getView(1, null, panel).findViewById(R.id.item_iv_face).performClick();
		File f = new File(c.getCacheDir(), "p.jpg");
		// A real 20x20 JPEG is written so the upload has a decodable image to send.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(f));
		shadowOf(c).receiveResult(started(c), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		waitFor(() -> server.chat.all.size() == n + 2);
		// a voice message held for 2.9 s; the voice button asks for the microphone first
		click(c, R.id.voice_to_tvBt);
		// Without the microphone permission, the first tap leaves the voice panel hidden.
		assertEquals(View.GONE, c.findViewById(R.id.voice_bt_ly).getVisibility());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(c, R.id.voice_to_tvBt);
		View rec = c.findViewById(R.id.btn_rcd);
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// About 2.9 s of wall-clock time passes while the main looper moves 100 ms on every 50 ms
		// sleep, so recording time and the UI's timers both advance.
		for (long end = System.currentTimeMillis() + 2900; System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The voice message is stored with audioLength 2: the 2.9 s hold counts as 2 whole
		// seconds.
		waitFor(() -> server.chat.all.size() == n + 3);
		List<ChatBean> mine = items(c, R.id.chatlist_listview);
		// A row's send type becomes 0 once its send has completed; 290 waits for -1, a failed
		// send.
		waitFor(() -> mine.get(mine.size() - 1).getSendType() == 0);
		// The text is at n, the picture at n+1 and the voice at n+2; content types are 3 for a
		// picture and 2 for voice.
		Chat.Msg pic = server.chat.all.get(n + 1), voice = server.chat.all.get(n + 2);
		assertEquals(3, pic.contentType);
		assertTrue(server.file(pic.content).length > 0);
		assertEquals(2, voice.contentType);
		assertEquals(2, voice.audioLength);
		// in the class group
		ChatListActivity g = start(ChatListActivity.class, pick(contacts("goChat"), "三年级一班", "师生群"));
		((EditText) g.findViewById(R.id.et_message)).setText("同学们好");
		click(g, R.id.send_Bt);
		// A message in the class group "师生群" is stored with messageType 7.
		waitFor(() -> server.chat.all.size() == n + 4 && server.chat.all.get(n + 3).messageType == 7);

		loginAs("parent");
		MainActivity m = chatTab();
		waitFor(() -> !items(m, R.id.layout_communication_listview).isEmpty());
		ListView l = ((PullToRefreshListView) m.findViewById(R.id.layout_communication_listview)).getRefreshableView();
		// The parent opens the first conversation, at position 1 after the header.
		l.performItemClick(null, 1, 0);
		ChatListActivity p = start(ChatListActivity.class, started(m));
		waitFor(() -> items(p, R.id.chatlist_listview).size() >= 3);
		List<ChatBean> shown = items(p, R.id.chatlist_listview);
		// The voice is the last row, so the text and the picture are the third and second from the
		// end.
		ChatBean hello = shown.get(shown.size() - 3), picture = shown.get(shown.size() - 2);
		assertEquals("你好", hello.getContent());
		assertEquals(0, hello.getIsComMsg());
		// The parent sees the picture as a full link to the server's files path.
		assertEquals(server.base() + "files/" + pic.content, picture.getContent());
		// sent with no connection: failed; connected again, 重新发送 sends the same text
		loginAs("teacher");
		// The client is private, so reflection reads it from the `AsyncHttpApi` singleton that the
		// earlier chat screen `c` still uses.
		Field client = AsyncHttpApi.class.getDeclaredField("asyncHttpClient");
		client.setAccessible(true);
		AsyncHttpClient http = (AsyncHttpClient) client.get(AsyncHttpApi.getInstance(c));
		// No retries and a 1 s timeout, with a proxy on local port 1, make the next send fail
		// quickly.
		http.setMaxRetriesAndTimeout(0, 1000);
		http.setProxy("127.0.0.1", 1);
		String text = "请完成练习册第3/4页，明早交";
		((EditText) c.findViewById(R.id.et_message)).setText(text);
		click(c, R.id.send_Bt);
		List<ChatBean> now = items(c, R.id.chatlist_listview);
		waitFor(() -> now.get(now.size() - 1).getSendType() == -1);
		// Removing the proxy parameter connects the client again before the resend.
		http.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		ListView l2 = ((PullToRefreshListView) c.findViewById(R.id.chatlist_listview)).getRefreshableView();
		// The wrapped adapter drops the header row, so its last position is the failed message.
		ListAdapter rows = ((HeaderViewListAdapter) l2.getAdapter()).getWrappedAdapter();
		rows.getView(rows.getCount() - 1, null, l2).findViewById(R.id.item_help_chat_voice_tip).performClick();
		// The tip opens a popup, and its `btn_pop_camera` item is the resend action.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_camera).performClick();
		// The resend must store the same text; its slash and Chinese characters must survive the
		// form encoding.
		waitFor(() -> text.equals(server.chat.all.get(server.chat.all.size() - 1).content));
	}

	@Test
	public void j46_broadcast() throws Exception {
		loginAs("teacher");
		InformListActivity list = start(InformListActivity.class, new Intent());
		click(list, R.id.layout_inform_publish);
		Intent i = started(list);
		CreateInformActivity c = start(CreateInformActivity.class, i);
		// An empty broadcast only shows a toast.
		click(c, R.id.title_right_text);
		assertEquals("写点什么再发吧~", toast());
		EditText edit = c.findViewById(R.id.createinform_edit);
		// The text ends in a surrogate pair, an emoji, which the screen refuses with a toast.
		edit.setText("明天放假\uD83D\uDE00");
		click(c, R.id.title_right_text);
		assertEquals("暂不支持发送表情", toast());
		edit.setText("明天放假");
		click(c, R.id.title_right_text);
		// On success the screen finishes itself; the server stores the broadcast as messageType 4.
		waitFor(c::isFinishing);
		assertEquals("发布成功", toast());
		Chat.Msg sent = server.chat.all.get(server.chat.all.size() - 1);
		assertEquals(4, sent.messageType);
		assertEquals("明天放假", sent.content);
		// The create screen's result is handed back by hand, and the list must then show the new
		// broadcast first.
		shadowOf(list).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("明天放假", items(list, R.id.layout_inform_list).get(0).getContent());
	}

	@Test
	public void j47_broadcastList() throws Exception {
		String text = "班会" + System.nanoTime();
		// The broadcast is posted as the teacher, and a unique text tells it apart from older
		// ones.
		post("SendTongzhi", "jsessionId=" + sid("teacher") + "&classId=101&content=" + text);
		loginAs("parent");
		InformListActivity list = start(InformListActivity.class, new Intent());
		// Parents have no publish button.
		assertEquals(View.GONE, list.findViewById(R.id.layout_inform_publish).getVisibility());
		waitFor(() -> !items(list, R.id.layout_inform_list).isEmpty());
		ListView l = ((PullToRefreshListView) list.findViewById(R.id.layout_inform_list)).getRefreshableView();
		// Position 1 is the newest broadcast; position 0 is the header.
		View row = l.getAdapter().getView(1, null, l);
		assertEquals(text, text(row, R.id.item_inform_content));
		assertEquals("三年级一班", text(row, R.id.item_inform_classname));
		assertEquals("发布人：王老师", text(row, R.id.item_inform_sendername));
	}
}
