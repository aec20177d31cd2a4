/*
 * Shows the photos of one album in a four-column grid, fixing each cell's height and loading each
 * photo's URL through ImageLoader.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.PhotoPic;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 作品集里的照片
 */
public class PicListAdapter extends BaseListAdapter<PhotoPic> {

	public PicListAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_picture, null);
			ImageView iv = (ImageView) convertView.findViewById(R.id.item_home_gride_Iv);
			// Height is a quarter of the screen width left after three horizontal gaps and two
			// side margins; e.g. width 1080 with 10px gaps and 20px margins gives (1080 - 30 - 40)
			// / 4 = 252. It is set only when a cell is created.
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (((mContext.getWindowManager().getDefaultDisplay().getWidth())
					- (int) (mContext.getResources().getDimension(R.dimen.img_horizontalSpacing) * 3) - (int) (mContext.getResources().getDimension(R.dimen.item_left_right) * 2)) / 4)));
			// The ImageView itself is the tag, so no holder class is needed.
			convertView.setTag(iv);
		}
		ImageView iv = (ImageView) convertView.getTag();
		ImageLoader.getInstance().displayImage(mList.get(position).getUrl(), iv, getOptions(R.drawable.cach_four), null);
		return convertView;
	}
}
