/*
 * Shows each image URL as a thumbnail cell sized to one third of the screen width left after
 * margins and header, and opens a full-screen image pager when a cell is tapped. The thumbnail
 * comes from the base class list, while the pager receives the constructor's list with the tapped
 * position as its start index.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ProImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ShuoShuoImgAdapter extends BaseListAdapter<String> {
	boolean isfeed;
	/**
	 * Handed whole to the pager on tap; the tapped row's position selects the starting image in
	 * it.
	 */
	private  ArrayList<String> urls;
	public ShuoShuoImgAdapter(Activity context,boolean isfeed,ArrayList<String> urls) {
		super(context);
		this.isfeed = isfeed;
		this.urls =urls;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;

		if(view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.item_home_picture,null);

		}

		ImageView tv = (ImageView)view.findViewById(R.id.item_home_gride_Iv);
		int hander_w = (int) mContext.getResources().getDimension(R.dimen.head_with);
		int to_head  = (int) mContext.getResources().getDimension(R.dimen.item_to_head);
		float item_left_right = mContext.getResources().getDimension(R.dimen.item_left_right);
		float image_hsapace = mContext.getResources().getDimension(R.dimen.img_horizontalSpacing);
		// Usable width is the display width minus two image spacings, two side margins, the head
		// offset and the head width; e.g. 1080 - 2*10 - 2*20 - 30 - 100 = 890, so imgW is 296 and
		// the cell is 296 by 286.
		int scrW  = mContext.getWindowManager().getDefaultDisplay().getWidth()-(int)(image_hsapace*2)-(int)(item_left_right*2)-to_head-hander_w;
		int imgW = scrW/3;
		tv.setLayoutParams(new LinearLayout.LayoutParams(imgW, imgW-(int)image_hsapace));
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext , ProImagePagerActivity.class);
				intent.putExtra("imagelist",urls);
				intent.putExtra("currentNum",position);
				intent.putExtra("code","isshow");
				mContext.startActivity(intent);

			}
		});
		ImageLoader.getInstance().displayImage(mList.get(position),tv, getOptions(R.drawable.cach_three2), null);
		return view;
	}

}
