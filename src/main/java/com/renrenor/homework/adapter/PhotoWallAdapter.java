/*
 * Grid of local images for picking. selectionMap holds the chosen paths in the order they were
 * picked, capped at photoNum. Tapping either the photo or its checkbox ends in select, which
 * brings the list in line with the checkbox's new state. The list passed in is kept as is, so the
 * caller's list sees each change.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.renrenor.homework.R;
import com.renrenor.homework.tools.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 选择图片的照片墙，选中的图片路径按选择顺序保存
 */
public class PhotoWallAdapter extends BaseListAdapter<String> {
	private ArrayList<String> selectionMap;
	/**
	 * Cap enforced in select; a pick beyond it is undone.
	 */
	private int photoNum;// 最多可选张数

	public PhotoWallAdapter(Activity context, ArrayList<String> selectionMap, int photoNum) {
		super(context);
		this.photoNum = photoNum;
		setSelectionMap(selectionMap);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String path = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo_wall, null);
			ViewHolder holder = new ViewHolder();
			holder.photoIv = (ImageView) convertView.findViewById(R.id.photo_wall_item_photo);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_wall_item_cb);
			convertView.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		ImageLoader.getInstance().displayImage("file://" + path, holder.photoIv, getOptions(R.drawable.cach_four), null);
		// Checked state is recomputed from selectionMap on every bind, so recycled cells show
		// their own state.
		holder.checkBox.setChecked(selectionMap.contains(path));
		holder.photoIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the box first so select sees the state the user asked for, the same as a
				// direct checkbox tap.
				holder.checkBox.toggle();
				select(path, holder.checkBox);
			}
		});
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(path, holder.checkBox);
			}
		});
		return convertView;
	}

	/**
	 * Called after the checkbox has already changed; at the cap the box is unchecked again and a
	 * toast names the limit, e.g. with photoNum 9 a tenth pick is refused.
	 */
	private void select(String path, CheckBox checkBox) {
		if (!checkBox.isChecked()) {
			selectionMap.remove(path);
		} else if (selectionMap.size() >= photoNum) {
			checkBox.setChecked(false);
			ToastUtil.show(mContext, "最多只能选择" + photoNum + "张图片");
		} else {
			selectionMap.add(path);
		}
	}

	public ArrayList<String> getSelectionMap() {
		return selectionMap;
	}

	public void setSelectionMap(ArrayList<String> selectionMap) {
		// null becomes a fresh empty list so contains and add in getView and select always have a
		// list to work on.
		this.selectionMap = selectionMap == null ? new ArrayList<String>() : selectionMap;
	}

	private class ViewHolder {
		ImageView photoIv;
		CheckBox checkBox;
	}
}
