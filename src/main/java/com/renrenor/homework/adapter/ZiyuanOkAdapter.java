/*
 * Lists downloaded resources in swipeable rows, with two modes switched by setIsEdit. In normal
 * mode a row tap opens ZiYuanDetailActivity; in edit mode checkboxes add and remove entries in
 * selected. Deleting one row through its swipe button, or all selected rows through delete(), goes
 * through the private delete. It removes each resource's database record, its file under
 * FILE_ROOT/topName, its download handler and its list entry. When the list ends up empty, the
 * owning activity's upDateUi is called.
 */
package com.renrenor.homework.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ZiYuanDetailActivity;
import com.renrenor.homework.activity.ZiYuanOkActivity;
import com.renrenor.homework.swip.SwipeLayout;
import com.ta.TAApplication;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.download.ZiyuanDownloadManager;
import com.ta.util.download.ZiyuanInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 已下载资源列表：点击查看详情，侧滑删除，编辑时多选删除
 */
public class ZiyuanOkAdapter extends MyBaseSwipeAdapter<ZiyuanInfo> {
	private ZiYuanOkActivity activity;
	/**
	 * Switches each row between a checkbox (editing) and an arrow; changed only through setIsEdit,
	 * which redraws.
	 */
	private boolean isEdit;
	/**
	 * Entries chosen in edit mode; seleteAll fills it with every item and getSelete reports its
	 * size.
	 */
	private ArrayList<ZiyuanInfo> selected = new ArrayList<ZiyuanInfo>();

	public ZiyuanOkAdapter(ZiYuanOkActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(R.layout.item_ziyuan_ok, parent, false);
	}

	@Override
	public void fillValues(int position, View convertView) {
		final ZiyuanInfo info = mList.get(position);
		final SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.offline_check);
		((TextView) convertView.findViewById(R.id.item_pop_name)).setText(info.getFileName());
		check.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.offline_arow).setVisibility(isEdit ? View.GONE : View.VISIBLE);
		// Rebound from selected on every fill so recycled rows keep their own state.
		check.setChecked(selected.contains(info));
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs after the box toggles, so isChecked is already the new state.
				if (check.isChecked()) {
					selected.add(info);
				} else {
					selected.remove(info);
				}
			}
		});
		convertView.findViewById(R.id.item_offline_in_contentLy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit) {
					// In edit mode a row tap acts like tapping its checkbox, toggling it and
					// updating selected.
					check.performClick();
				} else {
					Intent intent = new Intent(mContext, ZiYuanDetailActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("currObjId", info.getId());
					intent.putExtra("objId", info.getResourceId());
					mContext.startActivity(intent);
				}
			}
		});
		convertView.findViewById(R.id.item_offline_ok_del_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the swipe before deleting so the row is not left open when views are
				// rebound.
				swipeLayout.close();
				ArrayList<ZiyuanInfo> one = new ArrayList<ZiyuanInfo>();
				one.add(info);
				delete(one);
			}
		});
	}

	public void setIsEdit(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	public void seleteAll() {
		selected.clear();
		selected.addAll(mList);
		notifyDataSetChanged();
	}

	public void disseleteAll() {
		selected.clear();
		notifyDataSetChanged();
	}

	public int getSelete() {
		return selected.size();
	}

	/** 删除选中的资源 */
	public void delete() {
		// Deletes a copy of the selection, then clears selected.
		delete(new ArrayList<ZiyuanInfo>(selected));
		selected.clear();
	}

	/** 删除数据库记录、下载的文件和下载任务 */
	private void delete(ArrayList<ZiyuanInfo> infos) {
		TASQLiteDatabase database = TAApplication.getApplication().getSQLiteDatabasePool().getSQLiteDatabase();
		for (ZiyuanInfo info : infos) {
			// The url is wrapped in quotes with each ' doubled, so an apostrophe in it can't end
			// the SQL string early; String.valueOf turns a null url into the text null.
			database.delete(ZiyuanInfo.class, "url='" + String.valueOf(info.getUrl()).replace("'", "''") + "'");
			// The file sits at FILE_ROOT, then topName and a slash, then the file name.
			new File(ZiyuanDownloadManager.FILE_ROOT + info.getTopName() + "/", info.getFileName()).delete();
			ZiyuanDownloadManager.getDownloadManager().deleteHandler(info.getUrl());
			mList.remove(info);
		}
		// The pooled database is released once, after the whole loop.
		TAApplication.getApplication().getSQLiteDatabasePool().releaseSQLiteDatabase(database);
		notifyDataSetChanged();
		// upDateUi is called only when nothing is left in the list.
		if (mList.isEmpty()) {
			activity.upDateUi();
		}
	}
}
