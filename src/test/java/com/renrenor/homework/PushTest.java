package com.renrenor.homework;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.ChatListActivity;
import com.renrenor.homework.activity.LoginActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.SetActivity;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.service.OnlineService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push tests: each logs in through the login screen, then runs the push service itself from the
 * RESET intent the login started.
 */
public class PushTest extends AppTest {
	private ServiceController<OnlineService> service;
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Destroys the service after each test so the next test never shares one; it stays null if a
	 * test failed before online() built it.
	 */
	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	/** Logs in on the login screen and runs the push service it starts; the home page it opens. */
	private Intent online(String user, String id) throws Exception {
		LoginActivity l = start(LoginActivity.class, new Intent());
		((EditText) l.findViewById(R.id.login_name_edit)).setText(user);
		((EditText) l.findViewById(R.id.login_pwd_edit)).setText("123456");
		click(l, R.id.login_btn);
		waitFor(l::isFinishing);
		// The first service the login starts is skipped; only the second must be the RESET
		// command.
		shadowOf(l).getNextStartedService();
		Intent reset = shadowOf(l).getNextStartedService();
		assertEquals("RESET", reset.getStringExtra("CMD"));
		// Forgetting the id first means the wait below only passes once this service has
		// connected.
		server.push.forget(id);
		// Start id 1; the tick test later uses 2 on the same service.
		service = Robolectric.buildService(OnlineService.class, reset).create().startCommand(0, 1);
		waitFor(() -> server.push.online(id));
		return started(l);
	}

	private Notification notification() {
		// Always the notification with id 3, the same id cancelled in the chat test.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
	}

	@Test
	public void j58_chatPush() throws Exception {
		MainActivity m = start(MainActivity.class, online("parent", "p1"));
		click(m, R.id.maintab_btn2);
		String text = ChatTest.teacherSays("push" + System.nanoTime());
		waitFor(() -> ChatTest.items(m, R.id.layout_communication_listview).get(0).getContent().equals(text));
		assertEquals(View.VISIBLE, m.findViewById(R.id.maintab_tip2).getVisibility());
		// an open chat with the teacher shows it
		ListView list = ((PullToRefreshListView) m.findViewById(R.id.layout_communication_listview)).getRefreshableView();
		list.performItemClick(null, 1, 0);
		ActivityController<ChatListActivity> chat = Robolectric.buildActivity(ChatListActivity.class, started(m)).setup();
		ChatTest.teacherSays("在吗");
		waitFor(() -> {
			List<ChatBean> shown = ChatTest.items(chat.get(), R.id.chatlist_listview);
			return shown.get(shown.size() - 1).getContent().equals("在吗");
		});
		// elsewhere: the notification, with the teacher's name
		chat.pause();
		// With the chat paused it is no longer in front, so this message must become a
		// notification instead.
		ChatTest.teacherSays("你好");
		waitFor(() -> notification() != null);
		assertEquals("王老师", notification().extras.getString(Notification.EXTRA_TITLE));
		// The unread count covers only this one message.
		assertEquals("你好(1条未读)", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// none when the help switch is on; the message is stored all the same
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
		// commit() writes synchronously, so the switch is on before the next push arrives.
		m.getSharedPreferences("parents", 0).edit().putBoolean("help", true).commit();
		ChatDB db = new ChatDB(app);
		// Counting before and after shows the message was stored, so the null check below runs
		// only after it was handled.
		int unread = db.getSomeOneDanChatCount("p1", "t1", 5);
		ChatTest.teacherSays("再见");
		waitFor(() -> db.getSomeOneDanChatCount("p1", "t1", 5) == unread + 1);
		assertNull(notification());
	}

	@Test
	public void j58_homeworkAndNoticePush() throws Exception {
		// Drops the parent's earlier messages so the badges reflect only the pushes below.
		server.messages.all.removeIf(msg -> "p1".equals(msg.get("userId")));
		MainActivity m = start(MainActivity.class, online("parent", "p1"));
		View homework = m.findViewById(R.id.fragment_home_work_num), notice = m.findViewById(R.id.fragment_home_jiaxiao_num);
		// The message with 41 lights only the homework count; the one with 43 lights the notice
		// count.
		server.messages.add("p1", 41, 1, 101, 7, null, null, null);
		waitFor(() -> homework.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, notice.getVisibility());
		server.messages.add("p1", 43, 1, 101, 8, null, null, null);
		waitFor(() -> notice.getVisibility() == View.VISIBLE);
	}

	@Test
	public void j58_commentPush() throws Exception {
		MainActivity m = start(MainActivity.class, online("parent", "p1"));
		Map<String, Object> comment = new LinkedHashMap<String, Object>();
		comment.put("id", 9);
		comment.put("createrId", "t1");
		comment.put("trueName", "王老师");
		comment.put("content", "写得好");
		server.messages.add("p1", 32, 1, 101, 3, 4, null, comment);
		DBHelper db = new DBHelper(app);
		// The comment is stored as an unread message for class 101 before the title icon changes.
		waitFor(() -> db.getMessageNum2Flag("p1", "101", "0") == 1);
		ImageView icon = m.findViewById(R.id.home_title_edit);
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.home_right2);
	}

	@Test
	public void j58_serviceTicksAndStops() throws Exception {
		online("teacher", "t1");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Firing the alarm and idling the looper lets it start the service again with TICK.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent tick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("TICK", tick.getStringExtra("CMD"));
		service.withIntent(tick).startCommand(0, 2);
		// sentPkgs is kept as a string; a positive count means the tick sent something.
		assertTrue(Integer.parseInt(app.getSharedPreferences("defaultAccount", 0).getString("sentPkgs", "0")) > 0);
		SetActivity set = start(SetActivity.class, new Intent());
		click(set, R.id.set_exitLy);
		// Logging out from settings must make the service stop itself.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}
}
