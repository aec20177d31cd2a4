package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.PhotoAlbumLVItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册列表：文件夹名、图片数、已选张数和第一张图片
 */
public class PhotoAlbumLVAdapter extends BaseListAdapter<PhotoAlbumLVItem> {
	private ArrayList<String> selectMap = new ArrayList<String>();

	public PhotoAlbumLVAdapter(Activity context) {
		super(context);
	}

	public void setSelectMap(ArrayList<String> selectMap) {
		// Keeps the caller's list itself, so later changes to it show on the next redraw.
		this.selectMap = selectMap == null ? new ArrayList<String>() : selectMap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoAlbumLVItem item = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo_album_lv, null);
			ViewHolder holder = new ViewHolder();
			holder.firstImageIv = (ImageView) convertView.findViewById(R.id.select_img_gridView_img);
			holder.pathNameTv = (TextView) convertView.findViewById(R.id.select_img_gridView_path);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		String pathName = item.getPathName();
		// Counts selected paths whose parent directory equals this folder's path exactly; an image
		// in a subfolder is not counted.
		int selected = 0;
		for (String path : selectMap) {
			if (pathName.equals(new File(path).getParent())) {
				selected++;
			}
		}
		// Example: pathName /x/Camera with 12 files and 2 selected shows Camera（12） 已选2张; with
		// none selected the suffix is left off.
		holder.pathNameTv.setText(pathName.substring(pathName.lastIndexOf(File.separator) + 1)
				+ "（" + item.getFileCount() + "）" + (selected > 0 ? " 已选" + selected + "张" : ""));
		ImageLoader.getInstance().displayImage("file://" + item.getFirstImagePath(), holder.firstImageIv,
				getOptions(R.drawable.cach_four), null);
		return convertView;
	}

	private class ViewHolder {
		ImageView firstImageIv;
		TextView pathNameTv;
	}
}
