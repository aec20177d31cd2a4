package com.renrenor.homework;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renrenor.homework.activity.CalendarViewActivity;
import com.renrenor.homework.activity.AvgTimeAct;
import com.renrenor.homework.activity.CreateJobAct;
import com.renrenor.homework.activity.FinishQKActivity;
import com.renrenor.homework.activity.TeacherShaiActivity;
import android.support.v4.app.Fragment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import com.renrenor.homework.activity.EditJobAct;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.TeacherDetailJob_MobileAct;
import com.renrenor.homework.bean.HomeWork;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrenor.homework.activity.PhotoWallActivity;
import com.renrenor.homework.activity.RecordActivity;
import com.renrenor.homework.activity.TeacherActivity;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeacherHomeworkTest extends HomeworkBase {
	@Test
	public void j23_teacherHomeworkList() throws Exception {
		setWork("背诵第一课", 0);
		TeacherActivity a = list();
		assertEquals("三年级一班作业", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
		View first = row(lv(a), 0);
		assertEquals("背诵第一课", text(first, R.id.item_work_text));
		assertEquals("0人已完成", text(first, R.id.item_work_finishNum));
		int second = setWork("背诵第二课", 0);
		TeacherActivity again = list();
		waitFor(() -> amIds(lv(again)).indexOf(second) == 0);
	}

	@Test
	public void j24_createHomework() throws Exception {
		grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		String[] pics = gallery(2);
		int messages = server.messages.all.size();
		TeacherActivity list = list();
		click(list, R.id.teacher_title_edit);
		ShadowActivity.IntentForResult toCreate = shadowOf(list).getNextStartedActivityForResult();
		ActivityController<CreateJobAct> ctl = Robolectric.buildActivity(CreateJobAct.class, toCreate.intent).setup();
		CreateJobAct create = ctl.get();
		((EditText) create.findViewById(R.id.createjob_edit)).setText("抄写生字");
		// 图片：加号 → 相册 → 选两张 → 完成
		cell((GridView) create.findViewById(R.id.createjob_grid), 0).findViewById(R.id.item_createjob_img).performClick();
		popupClick(R.id.btn_pop_gallery);
		PhotoWallActivity wall = next(create, PhotoWallActivity.class);
		GridView grid = (GridView) wall.findViewById(R.id.photo_wall_grid);
		for (int i = 0; i < 2; i++)
			cell(grid, i).findViewById(R.id.photo_wall_item_photo).performClick();
		click(wall, R.id.title_right_text);
		ctl.newIntent(started(wall));
		assertEquals(3, ((GridView) create.findViewById(R.id.createjob_grid)).getAdapter().getCount());
		// 完成时间：日历里点一天
		click(create, R.id.createjob_finishtime_ly);
		ShadowActivity.IntentForResult toCal = shadowOf(create).getNextStartedActivityForResult();
		CalendarViewActivity cal = start(CalendarViewActivity.class, toCal.intent);
		CalendarCellView day = lastSelectable((ViewGroup) cal.findViewById(R.id.calendar_view));
		day.performClick();
		Intent picked = shadowOf(cal).getResultIntent();
		shadowOf(create).callOnActivityResult(toCal.requestCode, Activity.RESULT_OK, picked);
		String date = picked.getStringExtra("time");
		click(create, R.id.title_right_text);
		waitFor(create::isFinishing);
		assertEquals("发布成功", toast());
		shadowOf(list).callOnActivityResult(toCreate.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> count(lv(list)) > 0 && "抄写生字".equals(text(row(lv(list), 0), R.id.item_work_text)));
		stubserver.Homework.Work w = server.homework.works.get(server.homework.works.size() - 1);
		assertEquals(2, w.imgs.size());
		assertTrue(server.file(w.imgs.get(0)).length > 0);
		assertEquals(date + " 23:59:59", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(w.endDate));
		// 班里的学生和家长各收到一条新作业消息（41）
		assertEquals(messages + 3, server.messages.all.size());
		assertEquals("41", server.messages.all.get(messages).get("type"));
	}

	@Test
	public void j24_createVoiceHomework() throws Exception {
		grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		as("teacher");
		CreateJobAct create = start(CreateJobAct.class, new Intent(RuntimeEnvironment.getApplication(), CreateJobAct.class));
		click(create, R.id.createjob_swicth_ly);
		ShadowActivity.IntentForResult toRec = shadowOf(create).getNextStartedActivityForResult();
		RecordActivity rec = start(RecordActivity.class, toRec.intent);
		shadowOf(rec).setCallingActivity(new ComponentName(create, CreateJobAct.class));
		hold(rec.findViewById(R.id.createjob_record_img), 2600);
		shadowOf(create).callOnActivityResult(toRec.requestCode, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
		assertEquals("2″", ((TextView) create.findViewById(R.id.createjob_voice_time)).getText().toString());
		click(create, R.id.title_right_text);
		waitFor(create::isFinishing);
		stubserver.Homework.Work w = server.homework.works.get(server.homework.works.size() - 1);
		assertEquals(2, w.contentType);
		assertEquals(2, w.audioLength);
		assertTrue(server.file(w.content).length > 0);
		// 详情里播放这条语音（先下载到语音缓存）
		TeacherActivity list = list();
		row(lv(list), 0).performClick();
		final TeacherDetailJob_MobileAct detail = next(list, TeacherDetailJob_MobileAct.class);
		assertEquals("2″", text(detail.getWindow().getDecorView(), R.id.item_work_voice_text));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApplication.cache_fileaudio + w.content),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		click(detail, R.id.item_work_voicelayout);
		waitFor(() -> ((TextView) detail.findViewById(R.id.item_work_voice_text)).getCurrentTextColor() == Color.WHITE);
	}

	@Test
	public void j24_emptyHomeworkAndDraft() throws Exception {
		as("teacher");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CreateJobAct.class);
		CreateJobAct create = start(CreateJobAct.class, open);
		int works = server.homework.works.size();
		click(create, R.id.title_right_text);
		assertEquals("文字或图片不能为空", toast());
		assertEquals(works, server.homework.works.size());
		// 有内容时返回：弹出草稿框，保存草稿，再打开时草稿回来
		((EditText) create.findViewById(R.id.createjob_edit)).setText("草稿内容");
		create.onBackPressed();
		popupClick(R.id.btn_pop_ok);
		assertTrue(create.isFinishing());
		create = start(CreateJobAct.class, open);
		assertEquals("草稿内容", ((EditText) create.findViewById(R.id.createjob_edit)).getText().toString());
		create.onBackPressed();
		popupClick(R.id.btn_pop_no);
		create = start(CreateJobAct.class, open);
		assertEquals("", ((EditText) create.findViewById(R.id.createjob_edit)).getText().toString());
	}

	@Test
	public void j25_detailEditDelete() throws Exception {
		int amId = setWork("读课文" + System.nanoTime(), 0, 2);
		TeacherActivity list = list();
		row(lv(list), 0).performClick();
		ShadowActivity.IntentForResult toDetail = shadowOf(list).getNextStartedActivityForResult();
		TeacherDetailJob_MobileAct detail = start(TeacherDetailJob_MobileAct.class, toDetail.intent);
		waitFor(() -> ((GridView) detail.findViewById(R.id.item_work_grid)).getAdapter() != null);
		assertEquals(2, ((GridView) detail.findViewById(R.id.item_work_grid)).getAdapter().getCount());
		// 编辑：改文字，图片从图片缓存重新上传
		click(detail, R.id.item_work_write);
		ShadowActivity.IntentForResult toEdit = shadowOf(detail).getNextStartedActivityForResult();
		EditJobAct edit = start(EditJobAct.class, toEdit.intent);
		cell((GridView) edit.findViewById(R.id.createjob_grid), 1);
		for (final String url : ((HomeWork) toEdit.intent.getSerializableExtra("homeWork")).getImageUrls())
			waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url) != null);
		((EditText) edit.findViewById(R.id.createjob_edit)).setText("读课文两遍");
		click(edit, R.id.title_right_text);
		waitFor(edit::isFinishing);
		assertEquals("修改成功", toast());
		shadowOf(detail).callOnActivityResult(toEdit.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> "读课文两遍".equals(text(detail.getWindow().getDecorView(), R.id.item_work_text)));
		assertEquals(2, server.homework.work(amId).imgs.size());
		// 删除：确认后回到列表，列表和服务器都没有了
		click(detail, R.id.item_work_delete);
		popupClick(R.id.btn_pop_ok);
		waitFor(detail::isFinishing);
		assertNull(server.homework.work(amId));
		assertTrue(amIds(lv(list)).contains(amId));
		shadowOf(list).callOnActivityResult(toDetail.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> !amIds(lv(list)).contains(amId));
		TeacherDetailJob_MobileAct stale = start(TeacherDetailJob_MobileAct.class, toDetail.intent);
		waitFor(stale::isFinishing);
		assertEquals("内容已被删除", toast());
	}

	/** The detail of a homework the student s1 finished in 20 minutes, opened from the list. */
	private TeacherDetailJob_MobileAct finishedDetail(int amId) throws Exception {
		post("submitJob", "jsessionId=" + sid("student") + "&amUserId=" + rec(amId) + "&takeTime=20");
		TeacherActivity list = list();
		row(lv(list), amIds(lv(list)).indexOf(amId)).performClick();
		return next(list, TeacherDetailJob_MobileAct.class);
	}

	@Test
	public void j26_completionStatus() throws Exception {
		TeacherDetailJob_MobileAct detail = finishedDetail(setWork("完成情况", 0));
		assertEquals("1/2", text(detail.getWindow().getDecorView(), R.id.item_work_finishNum));
		click(detail, R.id.item_work_detailjob_people_ly);
		FinishQKActivity qk = next(detail, FinishQKActivity.class);
		List<Fragment> tabs = qk.getSupportFragmentManager().getFragments();
		ListView done = (ListView) tabs.get(0).getView().findViewById(R.id.finish_list);
		GridView notDone = (GridView) tabs.get(1).getView().findViewById(R.id.finish_list);
		waitFor(() -> done.getAdapter().getCount() == 1 && notDone.getAdapter().getCount() == 1);
		assertEquals("李小明", text(cell(done, 0), R.id.item_finishqk_name));
		assertEquals("未签名", text(cell(done, 0), R.id.item_finishqk_qianming));
		click(qk, R.id.teacher_finished_not);
		assertEquals("钱同学", text(cell(notDone, 0), R.id.item_finishqk_name));
		assertEquals("1位同学", text(qk.getWindow().getDecorView(), R.id.finish_numtv));
	}

	@Test
	public void j27_averageTime() throws Exception {
		TeacherDetailJob_MobileAct detail = finishedDetail(setWork("平均用时", 0));
		click(detail, R.id.item_work_detailjob_avgtime_ly);
		AvgTimeAct avg = next(detail, AvgTimeAct.class);
		assertEquals("20分钟", text(avg.getWindow().getDecorView(), R.id.avgtime_text));
		ListView lv = (ListView) avg.findViewById(R.id.avgtime_list);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("李小明", text(cell(lv, 0), R.id.item_avgtime_name));
		assertEquals("20分钟", text(cell(lv, 0), R.id.item_avgtime_time));
	}

	@Test
	public void j28_downloadUploadedWork() throws Exception {
		int amId = setWork("上传作业", 0);
		String name = upload(sid("student"), jpeg());
		post("submitFujian", "jsessionId=" + sid("student") + "&title=zuoye.jpg&path=" + name + "&fileSize=600&audioLength=0&amUserId=" + rec(amId));
		TeacherDetailJob_MobileAct detail = finishedDetail(amId);
		click(detail, R.id.item_work_detailjob_fujian_ly);
		TeacherShaiActivity shai = next(detail, TeacherShaiActivity.class);
		ListView lv = ((PullToRefreshListView) shai.findViewById(R.id.layout_teacher_shai_list)).getRefreshableView();
		waitFor(() -> count(lv) == 1);
		assertEquals("1名同学上传了作业", text(shai.getWindow().getDecorView(), R.id.layout_teacher_shai_tv));
		assertEquals("zuoye.jpg", text(row(lv, 0), R.id.item_pop_name));
		row(lv, 0).findViewById(R.id.item_pop_ly2).performClick();
		assertEquals("当前网络不是wifi", toast());
		wifi();
		row(lv, 0).findViewById(R.id.item_pop_ly2).performClick();
		waitFor(() -> "已下载".equals(text(row(lv, 0), R.id.item_pop_state)));
		File got = new File(MyApplication.cache_filedown + "附件/zuoye.jpg");
		assertTrue(Arrays.equals(server.file(name), Files.readAllBytes(got.toPath())));
		row(lv, 0).findViewById(R.id.item_pop_ly2).performClick();
		assertEquals(Intent.ACTION_VIEW, started(shai).getAction());
	}

	/** Holds a record button down for ms (the microphone records meanwhile), then lets go. */
	static void hold(View button, long ms) throws Exception {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
	}

	private static CalendarCellView lastSelectable(ViewGroup g) {
		CalendarCellView found = null;
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof CalendarCellView && ((CalendarCellView) v).isSelectable() && ((CalendarCellView) v).isCurrentMonth())
				found = (CalendarCellView) v;
			else if (v instanceof ViewGroup) {
				CalendarCellView in = lastSelectable((ViewGroup) v);
				if (in != null)
					found = in;
			}
		}
		return found;
	}
}
