/*
 * Chat list adapter that decides which messages show a timestamp. A message shows its time when it
 * comes at least timeSlot (one hour) after the last shown stamp, and otherwise gets showTime 0.
 * The field time carries that last stamp between calls. setList resets it, while addListBottom and
 * addDateMsg continue from it, so one of them must come after setList. upDateMsg uses a message's
 * time to find it and update its send status.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.tools.BitmapUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public abstract class ChatBaseListAdapter extends BaseAdapter {
	protected ArrayList<ChatBean> mList;
	protected Activity mContext;
	/**
	 * 1 × 3,600,000 ms is one hour.
	 */
	protected long timeSlot = 1*3600000;
	/**
	 * Time of the last message given a visible stamp; appends measure their gap from it.
	 */
	protected long time;
	
	public ChatBaseListAdapter(Activity context) {
		mContext = context;
	}
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public DisplayImageOptions getOptions(int defaultImageId) {
		return BitmapUtil.getDisplayImageOptions(defaultImageId);
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public ChatBean getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setList(ArrayList<ChatBean> list ) {
		// The first message always shows its own time, because its gap from itself is 0 and i is
		// 0. Example with times 0, 30 and 70 minutes: stamps show at 0, not at 30, and at 70.
		if(list.size()>0){
			time = list.get(0).getTime();
			for (int i = 0; i < list.size(); i++) {
				if(list.get(i).getTime() - time >= timeSlot){
					time = list.get(i).getTime();
					list.get(i).setShowTime(time);
				}else if(i>0){
					list.get(i).setShowTime(0);
				}else {
					list.get(i).setShowTime(list.get(i).getTime());
				}
			}
		}
		// A null list would already have failed at size(), so mList is never set to null here.
		mList = (ArrayList<ChatBean>) list;
		this.notifyDataSetChanged();
	}
	
	public ArrayList<ChatBean> getList(){
		return mList;
	}

	/**
	 * 分页一般是在底部添加，若需要在顶部添加(比如在群组中添加消息)使用此方法
	 * */
	public void addListHead(ArrayList<ChatBean> list){
		if(mList == null){
			mList = new ArrayList<ChatBean>();
		}
		if (list == null || list.size()<= 0) {
			return;
		}
		// This local time hides the field, so prepending older messages never moves the stamp used
		// for later appends. The first message of the batch always shows its time.
		long time = list.get(0).getTime();
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).getTime() - time >= timeSlot){
				time = list.get(i).getTime();
				list.get(i).setShowTime(time);
			}else if(i>0){
				list.get(i).setShowTime(0);
			}else {
				list.get(i).setShowTime(list.get(i).getTime());
			}
		}
		mList.addAll(0,list);
		this.notifyDataSetChanged();
	}
	
	public void addListBottom(ArrayList<ChatBean> list){
		// Keeps going from the field time, so the first new message shows a stamp only if it is at
		// least an hour after the last one shown.
		if(list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				if(list.get(i).getTime() - time >= timeSlot){
					time = list.get(i).getTime();
					list.get(i).setShowTime(time);
				}else {
					list.get(i).setShowTime(0);
				}
			}
		}
		// Requires mList to be non-null already, meaning setList must have run first.
		mList.addAll(list);
		this.notifyDataSetChanged();
	}
	
	public void addDateMsg(ChatBean bean){
		// Same one-hour rule as a bottom batch, for a single new message.
		if(bean.getTime() - time >= timeSlot){
			time = bean.getTime();
			bean.setShowTime(time);
		}else {
			bean.setShowTime(0);
		}
		mList.add(bean);
		this.notifyDataSetChanged();
	}


	/**
	 * 消息发送成功或失败后，修改发送的状态
	 */
	public void upDateMsg(long time,int sendType){
		// Uses time as the message key, so every message with that exact time gets the new
		// sendType.
		for	(int i=0;i<mList.size();i++) {
			if(mList.get(i).getTime()==time){
				mList.get(i).setSendType(sendType);
			}
		}
		this.notifyDataSetChanged();
	}
}
