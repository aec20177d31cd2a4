/*
 * Base adapter that holds one typed list and answers BaseAdapter's count and item queries from it.
 * Subclasses supply getView only. The list is replaced with setList, appended with addList, or
 * prepended with addListHead and addHead, and each of these notifies the view afterwards. A null
 * list reads as empty. The image-option helpers hand back BitmapUtil presets for subclasses.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected ArrayList<T> mList;
	protected Activity mContext;
	protected CustomDialog customDialog;

	public BaseListAdapter(Activity context) {
		mContext = context;
		// Each adapter builds its own CustomDialog, backed by a Handler created on the
		// constructing thread.
		customDialog=new CustomDialog(context, new Handler());
	}

	public abstract View getView(int position, View convertView, ViewGroup parent);

	public DisplayImageOptions getOptions(int defaultImageId) {
		return BitmapUtil.getDisplayImageOptions(defaultImageId);
	}
	
	public DisplayImageOptions getOptions2(int defaultImageId) {
		return BitmapUtil.getDisplayImageOptions2(defaultImageId);
	}
	
	public DisplayImageOptions getRoundedOptions(int defaultImageId) {
		return BitmapUtil.getRoundedDisplayImageOptions(defaultImageId);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before any data arrives.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setList(ArrayList<T> list) {
		// Stores the caller's list itself, not a copy, so later changes to that list show up here
		// at the next notify.
		mList = list;
		this.notifyDataSetChanged();
	}
	
	public ArrayList<T> getList(){
		return mList;
	}



	public void setList(T[] array) {
		// Copies the array into a new ArrayList, so the adapter does not share storage with the
		// array.
		ArrayList<T> list = new ArrayList<T>(array.length);
		for (T t : array) {
			list.add(t);
		}
		setList(list);
	}

	public void addList(ArrayList<T> list) {
		if (mList == null) {
			mList = new ArrayList<T>();
		}
		// Adds to mList in place, which may be the very list a caller passed to setList. A null
		// argument makes addAll throw.
		mList.addAll(list);
		setList(mList);
	}
	
	/**
	 * 分页一般是在底部添加，若需要在顶部添加(比如在群组中添加消息)使用此方法
	 * */
	public void addListHead(ArrayList<T> list){
		if(mList == null){
			mList = new ArrayList<T>();
		}
		// mList is created before this check, so even an empty call leaves a non-null list behind.
		if (list == null || list.size()<= 0) {
			return;
		}
		// Inserting at index 0 keeps the batch's own order ahead of the existing items.
		mList.addAll(0,list);
		this.notifyDataSetChanged();
	}
	
	public void addHead(T t){
		if(mList == null){
			mList = new ArrayList<T>();
		}
		mList.add(0,t);
		this.notifyDataSetChanged();
	}

	public void addList(T[] array) {
		ArrayList<T> list = new ArrayList<T>(array.length);
		for (T t : array) {
			list.add(t);
		}
		addList(list);
	}
}
