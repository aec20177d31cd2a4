/*
 * Holds the list, context and progress dialog shared by swipe list adapters, and implements count
 * and item lookups over mList. Subclasses supply view inflation, row binding and the swipe view
 * id. Every method that changes the list ends in notifyDataSetChanged.
 */
package com.renrenor.homework.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public abstract class MyBaseSwipeAdapter<T> extends BaseSwipeAdapter {
	protected ArrayList<T> mList;
	protected Context mContext;
	protected CustomDialog customDialog;

	public MyBaseSwipeAdapter(Context mContext) {
		this.mContext = mContext;
		customDialog = new CustomDialog(mContext, new Handler());
	}

	/**
	 * A position at or past the end is ignored.
	 */
	public void remove(int position) {
		if (position < mList.size()) {
			mList.remove(position);
			notifyDataSetChanged();
		}
	}

	public DisplayImageOptions getOptions(int resId) {
		return BitmapUtil.getDisplayImageOptions(resId);
	}

	public void remove(String obj) {
		if (mList.contains(obj)) {
			mList.remove(obj);
			notifyDataSetChanged();
		}
	}

	/**
	 * An equal item already in the list is moved to the front instead of being added twice.
	 */
	public void addFirst(T t) {
		if (mList.contains(t))
			mList.remove(t);
		mList.add(0, t);
		notifyDataSetChanged();
	}

	/**
	 * Appends to the current list, creating it first when null, then goes through setList so that
	 * subclass overrides of setList also run.
	 */
	public void addList(ArrayList<T> mList) {
		if(this.mList == null){
			this.mList = new ArrayList<T>();
		}
		ArrayList<T> list = this.mList;
		list.addAll(mList);
		setList(list);
	}

	public void setList(ArrayList<T> mList) {
		this.mList = mList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty until setList or addList supplies one.
		if (mList == null) {
			return 0;
		} else {
			return mList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<T> getList() {
		return mList;
	}

	@Override
	public abstract void fillValues(int position, View convertView);

	@Override
	public abstract View generateView(int position, ViewGroup parent);

	@Override
	public  abstract int getSwipeLayoutResourceId(int position);
}
