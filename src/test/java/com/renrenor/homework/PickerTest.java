/*
 * Tests of the picture picker and the full-screen picture pager: picking from the gallery within a
 * limit and by folder, then viewing, saving and removing chosen pictures. They build on
 * HomeworkBase helpers such as gallery, cell, next and popupClick. The picker hands its choice
 * back to the homework writer through a new intent with code 100 and the chosen paths.
 */
package com.renrenor.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrenor.homework.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PickerTest extends HomeworkBase {
	@Test
	public void j60_pickPictures() throws Exception {
		as("student");
		String[] pics = gallery(3);
		ActivityController<PhotoWallActivity> ctl = Robolectric.buildActivity(PhotoWallActivity.class,
				new Intent().putExtra("paths", new ArrayList<String>()).putExtra("photoNum", 2)).setup();
		PhotoWallActivity wall = ctl.get();
		GridView grid = (GridView) wall.findViewById(R.id.photo_wall_grid);
		// The newest gallery picture comes first, so pics[2] is at position 0.
		assertEquals(pics[2], grid.getAdapter().getItem(0));// 最近的在前
		for (int i = 0; i < 3; i++)
			cell(grid, i).findViewById(R.id.photo_wall_item_photo).performClick();
		// The third tap goes over the limit of two and is refused with this toast.
		assertEquals("最多只能选择2张图片", toast());
		click(wall, R.id.title_back);// 相册：按文件夹看
		PhotoAlbumActivity album = next(wall, PhotoAlbumActivity.class);
		ListView folders = (ListView) album.findViewById(R.id.select_img_listView);
		// Folder row 1 is the DCIM folder, and its label starts with the folder name.
		assertTrue(text(cell(folders, 1), R.id.select_img_gridView_path).startsWith("DCIM（"));
		folders.performItemClick(cell(folders, 1), 1, 1);
		// The album screen's intent is delivered back to the same wall as a new intent, switching
		// it to that folder.
		ctl.newIntent(started(album));
		assertEquals("DCIM", text(wall, R.id.title_text));
		click(wall, R.id.title_right_text);
		Intent back = started(wall);
		assertEquals(CreateJobAct.class.getName(), back.getComponent().getClassName());
		assertEquals(100, back.getIntExtra("code", 0));
		// The two chosen pictures are handed back in the order they were tapped: pics[2], then
		// pics[1].
		assertEquals(Arrays.asList(pics[2], pics[1]), back.getStringArrayListExtra("paths"));
	}

	@Test
	public void j61_viewAndSavePictures() throws Exception {
		setWork("看图", 0, 2);
		TeacherActivity list = list();
		row(lv(list), 0).performClick();
		TeacherDetailJob_MobileAct d = next(list, TeacherDetailJob_MobileAct.class);
		cell((GridView) d.findViewById(R.id.item_work_grid), 0).findViewById(R.id.item_home_gride_Iv).performClick();
		ProImagePagerActivity pager = next(d, ProImagePagerActivity.class);
		// The title shows the current picture and the total, here 1 of 2.
		assertEquals("1/2", text(pager, R.id.title_text));
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		vp.setCurrentItem(1);
		assertEquals("2/2", text(pager, R.id.title_text));
		vp.setCurrentItem(0);
		View photo = vp.getChildAt(0);
		String url = pager.getIntent().getStringArrayListExtra("imagelist").get(0);
		// Saving needs the picture in ImageLoader's disk cache.
		waitFor(() -> ImageLoader.getInstance().getDiskCache().get(url) != null);
		photo.performLongClick();
		popupClick(R.id.btn_pop_save);
		assertEquals("保存成功", toast());
		assertTrue(new File(MyApplication.app_img + url.substring(url.lastIndexOf('/') + 1)).length() > 0);
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));// 单击关闭
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// A down and an up 50 ms apart at the same point make a single tap. Idling the main looper
		// 500 ms lets any posted tap handling run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertTrue(pager.isFinishing());
	}

	@Test
	public void j61_removeChosenPicture() throws Exception {
		as("teacher");
		ActivityController<CreateJobAct> ctl = Robolectric.buildActivity(CreateJobAct.class).setup();
		// This new intent carries the same code 100 and path list that the picker sends back,
		// giving the writer two chosen pictures.
		ctl.newIntent(new Intent().putExtra("code", 100).putStringArrayListExtra("paths", new ArrayList<String>(Arrays.asList(gallery(2)))));
		GridView grid = (GridView) ctl.get().findViewById(R.id.createjob_grid);
		cell(grid, 0).findViewById(R.id.item_createjob_img).performClick();
		IntentForResult toPager = shadowOf(ctl.get()).getNextStartedActivityForResult();
		ProImagePagerActivity pager = start(ProImagePagerActivity.class, toPager.intent);
		click(pager, R.id.title_right_text);
		popupClick(R.id.btn_pop_ok);
		// After one picture is removed in the pager, one of one is left.
		assertEquals("1/1", text(pager, R.id.title_text));
		click(pager, R.id.title_back);
		shadowOf(ctl.get()).callOnActivityResult(toPager.requestCode, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
		// 2 is the remaining picture plus the + tile.
		assertEquals(2, grid.getAdapter().getCount());
	}
}
