/*
 * Lists albums with a cover image, name and photo count, reusing row views through a ViewHolder
 * kept in the tag.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.PhotoPic;
import com.renrenor.homework.bean.PicTopBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 照片墙：每个作品集的封面、名称和张数
 */
public class PicTopAdapter extends BaseListAdapter<PicTopBean> {

	public PicTopAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PicTopBean bean = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pic_top, null);
			ViewHolder holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.item_pictop_Iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.item_pictop_name);
			holder.numTv = (TextView) convertView.findViewById(R.id.item_pictop_num);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// The album's photo list may be null; both uses below treat that as no photos.
		ArrayList<PhotoPic> photos = bean.getSimplePhotoVoList();
		holder.nameTv.setText(bean.getName());
		// A null photo list shows 0张.
		holder.numTv.setText((photos == null ? 0 : photos.size()) + "张");
		// The first photo's URL is the cover; with no photos a null URI is passed and the display
		// options decide what shows.
		ImageLoader.getInstance().displayImage(photos == null || photos.isEmpty() ? null : photos.get(0).getUrl(),
				holder.iv, getOptions(R.drawable.cach_four), null);
		return convertView;
	}

	private class ViewHolder {
		ImageView iv;
		TextView nameTv;
		TextView numTv;
	}
}
