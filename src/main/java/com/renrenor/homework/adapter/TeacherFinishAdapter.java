/*
 * Lists students who submitted, with avatar, name, formatted submit time and parent signature
 * state. A sign status of 0 shows a grey unsigned label and hides the tip icon; any other value
 * shows the parent's name in dark text with the tip icon.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.JobOverInfoBody;
import com.renrenor.homework.tools.DateTool;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TeacherFinishAdapter extends BaseListAdapter<JobOverInfoBody> {
	private Activity context;
	public TeacherFinishAdapter(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		JobOverInfoBody stu = mList.get(position);
		// Views are looked up only when a row is inflated; recycled rows reuse the holder from
		// their tag.
		if(convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_finishqk,null);
			holder = new ViewHolder();
			holder.headerV = (ImageView) convertView.findViewById(R.id.item_finishqk_header);
			holder.tipView = (ImageView) convertView.findViewById(R.id.item_finishqk_tip);
			holder.nameV = (TextView) convertView.findViewById(R.id.item_finishqk_name);
			holder.timeV = (TextView) convertView.findViewById(R.id.item_finishqk_time);
			holder.qianmingView = (TextView) convertView.findViewById(R.id.item_finishqk_qianming);
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		ImageLoader.getInstance().displayImage(stu.getUserIcon(),holder.headerV, getOptions(R.drawable.icon_person_small), null);
		holder.nameV.setText(stu.getTrueName());
		holder.timeV.setText(DateTool.format(stu.getSubmitTime()));
		// Both branches set text, colour and tip visibility, so a recycled row never keeps the
		// previous student's signature look.
		if (stu.getSignStatus()==0) {
			holder.qianmingView.setText("未签名");
			holder.qianmingView.setTextColor(Color.parseColor("#8e8e8e"));
			holder.tipView.setVisibility(View.GONE);
		}else{
			holder.qianmingView.setText(stu.getParentName());
			holder.qianmingView.setTextColor(Color.parseColor("#3f3f3f"));
			holder.tipView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	
	/**
	 * Cached child views of one row; qianmingView holds either the unsigned label or the signing
	 * parent's name.
	 */
	private class ViewHolder
	{
		ImageView headerV;			/* 头像*/
		ImageView tipView;			/* 提示*/
		TextView nameV;	/* 名称*/
		TextView timeV;	/* 提交时间*/
		TextView qianmingView;			/**签名家长姓名,**/
	}
}
