/*
 * Robolectric tests of the student and parent side of homework. Each test seeds a homework on the
 * server object, opens the two-tab home screen or a detail screen as a given user, and drives it
 * with clicks, popups and long presses. It then checks both the views and the server's records,
 * notes and messages. Screens are started one by one, so results between them are handed over with
 * callOnActivityResult. Several tests switch user with as() midway, and the screens opened after
 * the switch run as that user.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.*;
import com.renrenor.homework.bean.AttDtailsBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.Homework.Record;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StudentHomeworkTest extends HomeworkBase {
	/** The homework screen of the student or parent, as the home page opens it, both tabs loaded. */
	private static ParentActivity home(String user) throws Exception {
		as(user);
		ParentActivity a = start(ParentActivity.class, new Intent(RuntimeEnvironment.getApplication(), ParentActivity.class));
		ViewPager vp = (ViewPager) a.findViewById(R.id.parent_viewpager);
		// Waits until both pager pages exist and each page's layout_progress is not VISIBLE (0 is
		// View.VISIBLE). Without this, tab() could read an empty or half-loaded list.
		waitFor(() -> vp.getChildCount() == 2 && vp.getChildAt(0).findViewById(R.id.layout_progress).getVisibility() != 0
				&& vp.getChildAt(1).findViewById(R.id.layout_progress).getVisibility() != 0);
		return a;
	}

	/** Tab 0: not done, 1: done. */
	private static ListView tab(ParentActivity a, int i) {
		// The pull-to-refresh view wraps the real ListView, and getRefreshableView returns the one
		// whose adapter holds the rows.
		return ((PullToRefreshListView) ((ViewPager) a.findViewById(R.id.parent_viewpager)).getChildAt(i)
				.findViewById(R.id.mian_list)).getRefreshableView();
	}

	private static TeacherDetailJob_MobileAct detail(ParentActivity home, int tab, int amId) {
		return open(home, tab(home, tab), amId, TeacherDetailJob_MobileAct.class);
	}

	private static TeacherDetailJob_MobileAct teacherDetail(int amId) throws Exception {
		TeacherActivity list = list();
		return open(list, lv(list), amId, TeacherDetailJob_MobileAct.class);
	}

	private static Record record(int amId) {
		// Linear search for the server record whose id equals rec(amId). It returns null when
		// there is none, so callers that read a field from it then fail with a
		// NullPointerException.
		for (Record r : server.homework.records)
			if (r.id == rec(amId))
				return r;
		return null;
	}

	private static Map<String, Object> lastMessage() {
		// The newest message on the server. With no messages at all, get(-1) throws
		// IndexOutOfBoundsException.
		return server.messages.all.get(server.messages.all.size() - 1);
	}

	@Test
	public void j29_homeworkList() throws Exception {
		int amId = setWork("预习第二课", 0);
		ParentActivity home = home("student");
		assertEquals("三年级一班作业", text(home, R.id.title_text));
		assertTrue(amIds(tab(home, 0)).contains(amId));
		assertFalse(amIds(tab(home, 1)).contains(amId));
		// The submission is posted straight to the server, not through the UI. The parent screen
		// opened next must pick it up on load: the work leaves tab 0 and appears in tab 1.
		post("submitJob", "jsessionId=" + sid("student") + "&amUserId=" + rec(amId) + "&takeTime=10");
		ParentActivity parent = home("parent");
		waitFor(() -> amIds(tab(parent, 1)).contains(amId) && !amIds(tab(parent, 0)).contains(amId));
		// A done work that no parent has signed yet is labelled 未签字 in its row.
		assertEquals("未签字", text(row(tab(parent, 1), amIds(tab(parent, 1)).indexOf(amId)), R.id.item_work_overtime_img));
	}

	@Test
	public void j30_markDone() throws Exception {
		int amId = setWork("练习册第3页", 0);
		ParentActivity home = home("student");
		TeacherDetailJob_MobileAct d = detail(home, 0, amId);
		// A homework of type 0 offers 完成作业 on the bottom button.
		waitFor(() -> "完成作业".equals(text(d, R.id.student_bottom_finish)));
		click(d, R.id.student_bottom_finish);
		IntentForResult toSubmit = shadowOf(d).getNextStartedActivityForResult();
		SubmitActivity submit = start(SubmitActivity.class, toSubmit.intent);
		// Submitting with the seek bar still at 0 must be refused with a toast.
		click(submit, R.id.submit_sbBt);
		assertEquals("完成时间不能为0", toast());
		((SeekBar) submit.findViewById(R.id.submit_seekbar)).setProgress(2);
		// Worked case: progress 2 is shown as 20分钟 and, after submitting, stored as takeTime 20.
		assertEquals("20分钟", text(submit, R.id.submitwork_text));
		click(submit, R.id.submit_sbBt);
		waitFor(submit::isFinishing);
		assertEquals(20, record(amId).takeTime);
		// SubmitActivity was started by hand, so its OK result is passed to the detail screen
		// explicitly. Only then does the detail show 已完成.
		shadowOf(d).callOnActivityResult(toSubmit.requestCode, Activity.RESULT_OK, null);
		assertEquals("已完成", text(d, R.id.item_work_overtime_img));
		click(d, R.id.title_back);
		// The detail's own result intent is forwarded to the home screen, which must then move the
		// work from tab 0 to tab 1.
		shadowOf(home).callOnActivityResult(1, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		waitFor(() -> amIds(tab(home, 1)).contains(amId) && !amIds(tab(home, 0)).contains(amId));
	}

	@Test
	public void j31_readAloud() throws Exception {
		int amId = setWork("朗读第一课", 1);
		TeacherDetailJob_MobileAct d = detail(home("student"), 0, amId);
		// Type 1 homework is read aloud, so its button reads 开始朗读 and opens the recording popup.
		waitFor(() -> "开始朗读".equals(text(d, R.id.student_bottom_finish)));
		click(d, R.id.student_bottom_finish);
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.pop_luyin_img).performClick();// 开始
		// A real 2.3-second pause between start and stop, followed by idling the main looper. The
		// takeTime of 2 asserted below rests on this span.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		pop.findViewById(R.id.pop_luyin_img).performClick();// 结束
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		// Sending the recording is what marks the record finished on the server, and the wait
		// below checks that.
		pop.findViewById(R.id.pop_luyin_send).performClick();
		waitFor(() -> record(amId).finish == 1);
		assertEquals(2, record(amId).takeTime);
		ListView recordings = (ListView) d.findViewById(R.id.hlepqust_list_listview);
		waitFor(() -> recordings.getAdapter().getCount() == 1);
		// The new recording is listed in the detail under 我, the label for the current user.
		assertEquals("我", text(cell(recordings, 0), R.id.item_helprequsr_nameTv));
	}

	@Test
	public void j32_parentSigns() throws Exception {
		int amId = setWork("背单词", 0);
		// Posted as the student with takeTime 20, so the parent finds the work in the done tab
		// (1).
		post("submitJob", "jsessionId=" + sid("student") + "&amUserId=" + rec(amId) + "&takeTime=20");
		TeacherDetailJob_MobileAct d = detail(home("parent"), 1, amId);
		waitFor(() -> "签字".equals(text(d, R.id.parent_bottom_finish)));
		click(d, R.id.parent_bottom_finish);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_qianzi_img).performLongClick();
		waitFor(() -> "已签字".equals(text(d, R.id.item_work_overtime_img)));
		assertEquals("李小明家长", record(amId).parentName);
	}

	@Test
	public void j33_uploadWork() throws Exception {
		grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		gallery(2);
		int amId = setWork("拍照上传作业", 0);
		TeacherDetailJob_MobileAct d = detail(home("student"), 0, amId);
		click(d, R.id.title_right_text);
		ActivityController<StudentShaiActivity> ctl = Robolectric.buildActivity(StudentShaiActivity.class, started(d)).setup();
		StudentShaiActivity shai = ctl.get();
		// Worked count: 8 free slots at the start, 6 after picking 2 images, and 7 after one of
		// them is deleted by long click.
		assertEquals("还可上传8张图片", text(shai, R.id.student_shai_num));
		click(shai, R.id.student_shai_pic);
		popupClick(R.id.btn_pop_gallery);
		pickIn(ctl, 2);// 照片墙自己上传，传完回到这里
		waitFor(() -> "还可上传6张图片".equals(text(shai, R.id.student_shai_num)));
		GridView mine = (GridView) shai.findViewById(R.id.student_shai_myGridView);
		cell(mine, 0).findViewById(R.id.item_home_gride_Iv).performLongClick();
		popupClick(R.id.btn_pop_ok);
		waitFor(() -> "还可上传7张图片".equals(text(shai, R.id.student_shai_num)));
		cell(mine, 0).findViewById(R.id.item_home_gride_Iv).performClick();// 查看剩下的那张
		// Clicking the remaining image opens a viewer whose imagelist extra holds just that item's
		// path.
		assertEquals(Arrays.asList(((AttDtailsBean) mine.getAdapter().getItem(0)).getPath()), started(shai).getStringArrayListExtra("imagelist"));
		// Only one attachment of this homework is left on the server, so the long-click delete
		// removed the other one there as well.
		assertEquals(1, server.homework.atts.stream().filter(a -> a.record.work.amId == amId).count());
	}

	@Test
	public void j34_askQuestion() throws Exception {
		grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		int amId = setWork("有问题的作业", 0);
		TeacherDetailJob_MobileAct d = detail(home("student"), 0, amId);
		click(d, R.id.help_writetv);
		click(d, R.id.send_Bt);
		// An empty question is rejected with a toast before anything reaches the list.
		assertEquals("文字不能为空", toast());
		((EditText) d.findViewById(R.id.et_message)).setText("第三题怎么做");
		click(d, R.id.send_Bt);
		ListView questions = (ListView) d.findViewById(R.id.hlepqust_list_listview);
		waitFor(() -> questions.getAdapter().getCount() == 1);
		assertEquals("第三题怎么做", text(cell(questions, 0), R.id.item_helprequsr_contentTv));
		// The text question sends teacher t1 a message of type 10000.
		assertEquals("t1", lastMessage().get("userId"));
		assertEquals("10000", lastMessage().get("type"));
		click(d, R.id.help_writetv);
		click(d, R.id.voice_to_tvBt);// 语音提问
		hold(d.findViewById(R.id.btn_rcd), 2300);
		waitFor(() -> questions.getAdapter().getCount() == 2);
		// The voice question sits at index 0 and pushes the text question down, so this list shows
		// the newest first. The 2300 ms hold shows as 2″.
		assertEquals("2″", text(cell(questions, 0), R.id.item_helprequsr_voice_text));
	}

	/** The thread of a help question, opened as a message of type 10001 opens it. */
	private static HelpQustListActivity thread(int amId, int questionId) {
		// The extras copy those of a notification: type 1, the homework id, its record id from
		// rec, and the question id.
		return start(HelpQustListActivity.class, new Intent().putExtra("type", 1).putExtra("amcontId", amId)
				.putExtra("amUserId", rec(amId)).putExtra("questionid", questionId));
	}

	@Test
	public void j35_helpDiscussion() throws Exception {
		grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		int amId = setWork("讨论作业", 0);
		// The question is created on the server as the student, so the teacher's detail finds it
		// on load. Its id is taken from the last note.
		post("createProblem", "jsessionId=" + sid("student") + "&contentType=1&content=why&amcontId=" + amId + "&friContId=101");
		int q = server.homework.notes.get(server.homework.notes.size() - 1).id;
		// Opened through the teacher list, so the replies and the delete below are made as the
		// teacher until as("student").
		TeacherDetailJob_MobileAct d = teacherDetail(amId);
		ListView questions = (ListView) d.findViewById(R.id.hlepqust_list_listview);
		waitFor(() -> questions.getAdapter().getCount() == 1);
		questions.performItemClick(cell(questions, 0), 0, 0);
		HelpQustListActivity chat = next(d, HelpQustListActivity.class);
		assertEquals("李小明的问题", text(chat, R.id.help_chat_nameTv));
		EditText et = (EditText) chat.findViewById(R.id.et_message);
		et.setText("  ");
		click(chat, R.id.send_Bt);
		// A reply of only spaces is refused with the same toast as an empty one.
		assertEquals("不能发送空白消息", toast());
		et.setText("看例题");
		click(chat, R.id.send_Bt);
		waitFor(() -> count(lv(chat)) == 1);
		// The teacher's reply notifies the asking student, s1.
		assertEquals("s1", lastMessage().get("userId"));
		click(chat, R.id.voice_to_tvBt);
		hold(chat.findViewById(R.id.btn_rcd), 2300);
		waitFor(() -> count(lv(chat)) == 2);
		click(chat, R.id.pic_Bt);// 图片面板：相册
		// Cell 1 of the picture panel starts an ACTION_PICK. Its result, a file Uri of a test
		// JPEG, is delivered by hand.
		cell((GridView) chat.findViewById(R.id.ll_facechoose), 1).findViewById(R.id.item_iv_face).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(chat).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
		waitFor(() -> count(lv(chat)) == 3);
		// The third reply is at index 2, so this chat list is oldest first, unlike the question
		// list in the detail screen.
		assertEquals(View.VISIBLE, row(lv(chat), 2).findViewById(R.id.item_help_chat_contentPic).getVisibility());
		// Deleting the first, text reply leaves the voice and picture replies, hence the count of
		// 2.
		row(lv(chat), 0).findViewById(R.id.item_help_chat_delet).performClick();
		popupClick(R.id.btn_pop_ok);
		waitFor(() -> count(lv(chat)) == 2);
		as("student");// 提问的学生看到回复，删掉问题
		HelpQustListActivity mine = thread(amId, q);
		waitFor(() -> count(lv(mine)) == 2);
		// The asking student sees the two remaining replies, and the first one comes from the
		// teacher.
		assertEquals("王老师", text(row(lv(mine), 0), R.id.item_help_chat_nameTv));
		click(mine, R.id.help_chat_delete);
		popupClick(R.id.btn_pop_ok);
		waitFor(mine::isFinishing);
		// Reopening the thread of a deleted question closes it at once, with the 内容已被删除 toast.
		HelpQustListActivity gone = thread(amId, q);
		waitFor(gone::isFinishing);
		assertEquals("内容已被删除", toast());
	}

	@Test
	public void j36_commentOnRecording() throws Exception {
		int amId = setWork("朗读评论", 1);
		// A recording is submitted straight to the server, so the teacher's detail lists exactly
		// one.
		post("submitVoidJob", "jsessionId=" + sid("student") + "&path=a.mp3&amUserId=" + rec(amId) + "&takeTime=5");
		TeacherDetailJob_MobileAct d = teacherDetail(amId);
		ListView recordings = (ListView) d.findViewById(R.id.hlepqust_list_listview);
		waitFor(() -> recordings.getAdapter().getCount() == 1);
		recordings.performItemClick(cell(recordings, 0), 0, 0);
		VoicePingLunActivity pl = next(d, VoicePingLunActivity.class);
		click(pl, R.id.send_Bt);
		assertEquals("不能发送空白消息", toast());
		((EditText) pl.findViewById(R.id.et_message)).setText("读得很好");
		click(pl, R.id.send_Bt);
		waitFor(() -> count(lv(pl)) == 1);
		assertEquals("s1", lastMessage().get("userId"));
		// The teacher's comment on a recording notifies s1 with type 10002.
		assertEquals("10002", lastMessage().get("type"));
		as("student");// 学生回复老师的评论
		// Reopened with the teacher screen's own intent, now as the student.
		VoicePingLunActivity mine = start(VoicePingLunActivity.class, pl.getIntent());
		waitFor(() -> count(lv(mine)) == 1);
		// Clicking a comment makes the next message a reply to its author, which shows as the 回复…:
		// prefix asserted below.
		lv(mine).performItemClick(row(lv(mine), 0), 1, 0);
		((EditText) mine.findViewById(R.id.et_message)).setText("谢谢老师");
		click(mine, R.id.send_Bt);
		waitFor(() -> count(lv(mine)) == 2);
		assertEquals("回复王老师:谢谢老师", text(row(lv(mine), 1), R.id.item_pinglun_contentTv));
		as("teacher");// 老师删掉自己的评论
		VoicePingLunActivity again = start(VoicePingLunActivity.class, pl.getIntent());
		waitFor(() -> count(lv(again)) == 2);
		PullToRefreshListView pulled = (PullToRefreshListView) again.findViewById(R.id.pinglun_listview);
		HomeTest.pull(pulled);// 下拉刷新：刷完收起
		// Waits for the refresh to end, so the rows read below are the reloaded ones.
		waitFor(() -> !pulled.isRefreshing());
		row(lv(again), 0).findViewById(R.id.item_pinglun_delet).performClick();
		popupClick(R.id.btn_pop_ok);
		// The teacher deletes their own comment, and the server's notes must no longer hold its
		// text.
		waitFor(() -> server.homework.notes.stream().noneMatch(n -> "读得很好".equals(n.content)));
	}
}
