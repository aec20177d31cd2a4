/*
 * Lists students with avatar, name, finish time and a bar comparing each student's time with the
 * first row's. The time unit is minutes when the constructor's flag is 0 and seconds otherwise.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.JobOverInfoBody;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TeacherAvgTimeAdapter  extends BaseListAdapter<JobOverInfoBody> {
	
	/**
	 * 0 selects minutes, any other value seconds.
	 */
	private int isVideo;
	
	public TeacherAvgTimeAdapter(Activity context,int isVideo) {
		super(context);
		this.isVideo = isVideo;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		JobOverInfoBody stu = mList.get(position);
		
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_avgtime,null);
			holder = new ViewHolder();
			holder.headerV = (ImageView) convertView.findViewById(R.id.item_avgtime_header);
			holder.nameV = (TextView) convertView.findViewById(R.id.item_avgtime_name);
			holder.timeV = (TextView) convertView.findViewById(R.id.item_avgtime_time);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_avgtime_progress);
			convertView.setTag(holder);
		}
		// Recycled rows carry the holder set in their tag when they were inflated.
		holder = (ViewHolder) convertView.getTag();
		ImageLoader.getInstance().displayImage(stu.getUserIcon(),holder.headerV, getOptions(R.drawable.icon_person_small), null);
		holder.nameV.setText(stu.getTrueName());
		if(isVideo==0){
			holder.timeV.setText(stu.getFinishTime()+"分钟");
		}else{
			holder.timeV.setText(stu.getFinishTime()+"秒");
		}
		// Every bar uses the first row's finish time as its maximum, so with 40 in row 0 a row of
		// 10 fills a quarter of the bar.
		holder.progressBar.setMax(mList.get(0).getFinishTime());
		holder.progressBar.setProgress(stu.getFinishTime());
		return convertView;
	}
	private class ViewHolder
	{
		ImageView headerV;			/* 头像*/
		TextView nameV;	/* 名称*/
		TextView timeV;	/* 完成时长*/
		ProgressBar progressBar;/* 完成时长*/
	}
}
