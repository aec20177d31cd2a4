/*
 * Robolectric tests of the teacher side of homework. They cover the list, creating text, picture
 * and voice homework with a due date, drafts, editing and deleting, and the completion,
 * average-time and uploaded-file screens. Each test seeds the server object and drives the
 * screens, handing results between separately started activities with callOnActivityResult. Checks
 * cover both the views and the server's stored works, files and messages. finished() gives several
 * tests a homework that one of two students completed in 20 minutes.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrenor.homework.activity.*;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import stubserver.Homework.Work;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TeacherHomeworkTest extends HomeworkBase {
	private static Work last() {
		// The last element of the server's work list, which the tests read as the work just
		// created.
		return server.homework.works.get(server.homework.works.size() - 1);
	}

	@Test
	public void j23_teacherHomeworkList() throws Exception {
		setWork("背诵第一课", 0);
		TeacherActivity a = list();
		assertEquals("三年级一班作业", text(a, R.id.title_text));
		assertEquals("背诵第一课", text(row(lv(a), 0), R.id.item_work_text));
		// No submissions yet, so the count is 0.
		assertEquals("0人已完成", text(row(lv(a), 0), R.id.item_work_finishNum));
		int second = setWork("背诵第二课", 0);
		TeacherActivity again = list();// 先显示缓存的列表，再刷新
		// The newer work must end up at index 0, so the refreshed list is newest first.
		waitFor(() -> amIds(lv(again)).indexOf(second) == 0);
	}

	@Test
	public void j24_createHomework() throws Exception {
		grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		gallery(2);
		// The message count is taken before creating, so the messages this creation adds can be
		// counted below.
		int messages = server.messages.all.size();
		TeacherActivity list = list();
		click(list, R.id.teacher_title_edit);
		IntentForResult toCreate = shadowOf(list).getNextStartedActivityForResult();
		ActivityController<CreateJobAct> ctl = Robolectric.buildActivity(CreateJobAct.class, toCreate.intent).setup();
		CreateJobAct create = ctl.get();
		((EditText) create.findViewById(R.id.createjob_edit)).setText("抄写生字");
		GridView imgs = (GridView) create.findViewById(R.id.createjob_grid);
		cell(imgs, 0).findViewById(R.id.item_createjob_img).performClick();
		popupClick(R.id.btn_pop_gallery);
		pickIn(ctl, 2);
		// Two picked images plus one more cell. The server later stores only 2 images, so the
		// extra cell is not an image.
		assertEquals(3, imgs.getAdapter().getCount());
		click(create, R.id.createjob_finishtime_ly);
		IntentForResult toCal = shadowOf(create).getNextStartedActivityForResult();
		CalendarViewActivity cal = start(CalendarViewActivity.class, toCal.intent);
		// Picks the last selectable day of the shown month. The calendar's result carries that day
		// in its time extra.
		lastDay((ViewGroup) cal.findViewById(R.id.calendar_view)).performClick();
		shadowOf(create).callOnActivityResult(toCal.requestCode, Activity.RESULT_OK, shadowOf(cal).getResultIntent());
		click(create, R.id.title_right_text);
		waitFor(create::isFinishing);
		assertEquals("发布成功", toast());
		// The create screen's OK result is passed to the list, which must then show the new work
		// first.
		shadowOf(list).callOnActivityResult(toCreate.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> amIds(lv(list)).indexOf(last().amId) == 0);
		assertEquals(2, last().imgs.size());
		assertTrue(server.file(last().imgs.get(0)).length > 0);
		// Worked case: a picked time of yyyy-MM-dd becomes an end date of 23:59:59 on that day.
		assertEquals(shadowOf(cal).getResultIntent().getStringExtra("time") + " 23:59:59",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(last().endDate));
		assertEquals(messages + 3, server.messages.all.size());// 两个学生和一个家长：新作业（41）
		// The first message after the snapshot has type 41.
		assertEquals("41", server.messages.all.get(messages).get("type"));
	}

	@Test
	public void j24_createVoiceHomework() throws Exception {
		grant(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		as("teacher");
		CreateJobAct create = start(CreateJobAct.class, new Intent());
		click(create, R.id.createjob_swicth_ly);
		IntentForResult toRec = shadowOf(create).getNextStartedActivityForResult();
		RecordActivity rec = start(RecordActivity.class, toRec.intent);
		// Gives RecordActivity a calling activity, as if CreateJobAct had launched it for result.
		// Its result intent is then handed back by hand.
		shadowOf(rec).setCallingActivity(new ComponentName(create, CreateJobAct.class));
		hold(rec.findViewById(R.id.createjob_record_img), 2300);
		shadowOf(create).callOnActivityResult(toRec.requestCode, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
		// A 2300 ms hold shows as 2″ on the create screen.
		assertEquals("2″", text(create, R.id.createjob_voice_time));
		click(create, R.id.title_right_text);
		waitFor(create::isFinishing);
		// contentType 2 is a voice homework, whose content is the name of the uploaded audio file.
		assertEquals(2, last().contentType);
		assertTrue(server.file(last().content).length > 0);
		TeacherActivity list = list();
		TeacherDetailJob_MobileAct d = open(list, lv(list), last().amId, TeacherDetailJob_MobileAct.class);
		assertEquals("2″", text(d, R.id.item_work_voice_text));
		// Robolectric's MediaPlayer needs a registered MediaInfo for each data source. The cached
		// path the detail plays is therefore given a length of 2000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApplication.cache_fileaudio + last().content),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		click(d, R.id.item_work_voicelayout);// 下载后播放
		// The voice text turning white is taken as the sign that playback began after the
		// download.
		waitFor(() -> ((TextView) d.findViewById(R.id.item_work_voice_text)).getCurrentTextColor() == Color.WHITE);
	}

	@Test
	public void j24_cameraPhotoAfterRecreate() throws Exception {
		grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		as("teacher");
		ActivityController<CreateJobAct> ctl = Robolectric.buildActivity(CreateJobAct.class, new Intent()).setup();
		// Cell 0 of the image grid opens the popup that offers the camera and the gallery.
		cell((GridView) ctl.get().findViewById(R.id.createjob_grid), 0).findViewById(R.id.item_createjob_img).performClick();
		popupClick(R.id.btn_pop_camera);
		IntentForResult capture = shadowOf(ctl.get()).getNextStartedActivityForResult();
		ctl.recreate();// 相机开着时系统重建了界面
		// The capture result goes to the recreated activity with null data, so the photo target
		// must survive recreation. The grid then counts the photo plus one more cell.
		shadowOf(ctl.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		assertEquals(2, ((GridView) ctl.get().findViewById(R.id.createjob_grid)).getAdapter().getCount());
	}

	@Test
	public void j24_emptyHomeworkAndDraft() throws Exception {
		as("teacher");
		CreateJobAct create = start(CreateJobAct.class, new Intent());
		int works = server.homework.works.size();
		click(create, R.id.title_right_text);
		assertEquals("文字或图片不能为空", toast());
		// Publishing with neither text nor images shows a toast and adds no work to the server.
		assertEquals(works, server.homework.works.size());
		((EditText) create.findViewById(R.id.createjob_edit)).setText("草稿内容");
		create.onBackPressed();
		popupClick(R.id.btn_pop_ok);// 保存草稿
		// Back with unsaved text asks first, and OK keeps the text as a draft and closes the
		// screen.
		assertTrue(create.isFinishing());
		create = start(CreateJobAct.class, new Intent());
		assertEquals("草稿内容", text(create, R.id.createjob_edit));
		create.onBackPressed();
		popupClick(R.id.btn_pop_no);// 删除草稿
		// After the draft is deleted, a fresh create screen starts with an empty text field.
		assertEquals("", text(start(CreateJobAct.class, new Intent()), R.id.createjob_edit));
	}

	@Test
	public void j25_detailEditDelete() throws Exception {
		// The third argument, 2, gives the homework two images, as the grid count checks.
		int amId = setWork("读课文", 0, 2);
		TeacherActivity list = list();
		row(lv(list), amIds(lv(list)).indexOf(amId)).performClick();
		IntentForResult toDetail = shadowOf(list).getNextStartedActivityForResult();
		TeacherDetailJob_MobileAct d = start(TeacherDetailJob_MobileAct.class, toDetail.intent);
		assertEquals(2, ((GridView) d.findViewById(R.id.item_work_grid)).getAdapter().getCount());
		click(d, R.id.item_work_write);
		IntentForResult toEdit = shadowOf(d).getNextStartedActivityForResult();
		EditJobAct edit = start(EditJobAct.class, toEdit.intent);
		cell((GridView) edit.findViewById(R.id.createjob_grid), 1);// 图片显示后在图片缓存里，修改时从那里重新上传
		// Waits for each image to reach the ImageLoader disk cache under its server URL, since the
		// edit re-uploads from there. Otherwise the saved work could lose images.
		for (String url : server.homework.work(amId).imgs)
			waitFor(() -> ImageLoader.getInstance().getDiskCache().get(server.base() + "files/" + url) != null);
		((EditText) edit.findViewById(R.id.createjob_edit)).setText("读课文两遍");
		click(edit, R.id.title_right_text);
		waitFor(edit::isFinishing);
		assertEquals("修改成功", toast());
		shadowOf(d).callOnActivityResult(toEdit.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> "读课文两遍".equals(text(d, R.id.item_work_text)));
		// Both images survive the edit.
		assertEquals(2, server.homework.work(amId).imgs.size());
		click(d, R.id.title_back);// 改过的：列表要重取
		// Going back after an edit returns RESULT_OK, so the list reloads.
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// A second detail opened from the same intent, used for the delete.
		TeacherDetailJob_MobileAct again = start(TeacherDetailJob_MobileAct.class, toDetail.intent);
		click(again, R.id.item_work_delete);
		popupClick(R.id.btn_pop_ok);
		waitFor(again::isFinishing);
		// The delete removes the work from the server entirely.
		assertNull(server.homework.work(amId));
		shadowOf(list).callOnActivityResult(toDetail.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> !amIds(lv(list)).contains(amId));
		TeacherDetailJob_MobileAct stale = start(TeacherDetailJob_MobileAct.class, toDetail.intent);
		// Opening a deleted work closes the screen, with the 内容已被删除 toast.
		waitFor(stale::isFinishing);
		assertEquals("内容已被删除", toast());
	}

	/** The detail of a homework the student s1 finished in 20 minutes, opened from the list. */
	private static TeacherDetailJob_MobileAct finished(int amId) throws Exception {
		// Posted as the student with takeTime 20 before the teacher list loads, so the list shows
		// the submission.
		post("submitJob", "jsessionId=" + sid("student") + "&amUserId=" + rec(amId) + "&takeTime=20");
		TeacherActivity list = list();
		return open(list, lv(list), amId, TeacherDetailJob_MobileAct.class);
	}

	@Test
	public void j26_completionStatus() throws Exception {
		TeacherDetailJob_MobileAct d = finished(setWork("完成情况", 0));
		// One of the class's two students has finished.
		assertEquals("1/2", text(d, R.id.item_work_finishNum));
		click(d, R.id.item_work_detailjob_people_ly);
		FinishQKActivity qk = next(d, FinishQKActivity.class);
		// Fragment 0 holds the finished list and fragment 1 the unfinished grid.
		List<Fragment> tabs = qk.getSupportFragmentManager().getFragments();
		ListView done = (ListView) tabs.get(0).getView().findViewById(R.id.finish_list);
		GridView notDone = (GridView) tabs.get(1).getView().findViewById(R.id.finish_list);
		waitFor(() -> done.getAdapter().getCount() == 1 && notDone.getAdapter().getCount() == 1);
		assertEquals("李小明", text(cell(done, 0), R.id.item_finishqk_name));
		assertEquals("未签名", text(cell(done, 0), R.id.item_finishqk_qianming));
		click(qk, R.id.teacher_finished_not);
		assertEquals("钱同学", text(cell(notDone, 0), R.id.item_finishqk_name));
		// One student has not finished, shown as 1位同学.
		assertEquals("1位同学", text(qk, R.id.finish_numtv));
	}

	@Test
	public void j27_averageTime() throws Exception {
		TeacherDetailJob_MobileAct d = finished(setWork("平均用时", 0));
		click(d, R.id.item_work_detailjob_avgtime_ly);
		AvgTimeAct avg = next(d, AvgTimeAct.class);
		// Worked case: a single finisher at 20 minutes gives an average of 20分钟.
		assertEquals("20分钟", text(avg, R.id.avgtime_text));
		ListView lv = (ListView) avg.findViewById(R.id.avgtime_list);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("李小明", text(cell(lv, 0), R.id.item_avgtime_name));
		assertEquals("20分钟", text(cell(lv, 0), R.id.item_avgtime_time));
	}

	@Test
	public void j28_downloadUploadedWork() throws Exception {
		int amId = setWork("上传作业", 0);
		String name = upload(sid("student"), jpeg());
		// Registers the uploaded file as the student's attachment, titled zuoye.jpg with size 600.
		post("submitFujian", "jsessionId=" + sid("student") + "&title=zuoye.jpg&path=" + name + "&fileSize=600&amUserId=" + rec(amId));
		TeacherDetailJob_MobileAct d = finished(amId);
		click(d, R.id.item_work_detailjob_fujian_ly);
		TeacherShaiActivity shai = next(d, TeacherShaiActivity.class);
		ListView lv = ((PullToRefreshListView) shai.findViewById(R.id.layout_teacher_shai_list)).getRefreshableView();
		waitFor(() -> count(lv) == 1);
		assertEquals("1名同学上传了作业", text(shai, R.id.layout_teacher_shai_tv));
		assertEquals("zuoye.jpg", text(row(lv, 0), R.id.item_pop_name));
		row(lv, 0).findViewById(R.id.item_pop_ly2).performClick();
		// The download is refused off wifi with a toast. wifi() before the second click lets it go
		// ahead.
		assertEquals("当前网络不是wifi", toast());
		wifi();
		row(lv, 0).findViewById(R.id.item_pop_ly2).performClick();
		waitFor(() -> "已下载".equals(text(row(lv, 0), R.id.item_pop_state)));
		File got = new File(MyApplication.cache_filedown + "附件/zuoye.jpg");
		// The saved file under 附件 must match the server's bytes exactly.
		assertTrue(Arrays.equals(server.file(name), Files.readAllBytes(got.toPath())));
		row(lv, 0).findViewById(R.id.item_pop_ly2).performClick();// 按类型打开
		// Once the file is downloaded, a third click opens it with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, started(shai).getAction());
	}

	/** The last day of the month that can be picked. */
	private static CalendarCellView lastDay(ViewGroup g) {
		// Depth-first walk of the calendar's views. Each matching cell found later replaces the
		// earlier one, so the result is the last selectable current-month day in view order, or
		// null when there is none.
		CalendarCellView found = null;
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof CalendarCellView && ((CalendarCellView) v).isSelectable() && ((CalendarCellView) v).isCurrentMonth())
				found = (CalendarCellView) v;
			else if (v instanceof ViewGroup && lastDay((ViewGroup) v) != null)
				found = lastDay((ViewGroup) v);
		}
		return found;
	}
}
