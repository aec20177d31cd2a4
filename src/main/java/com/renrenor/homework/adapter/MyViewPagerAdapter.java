/*
 * Pages a fixed list of JobsList pages, each supplying its own View. update asks every page to
 * refresh and then notifies the pager. Because getItemPosition always returns POSITION_NONE, the
 * pager drops and re-creates the page views on each notify.
 */
package com.renrenor.homework.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renrenor.homework.fragment.JobsList;

import java.util.ArrayList;

/**
 * 家长/学生作业界面的ViewPager Adapter
 *
 */
public class MyViewPagerAdapter extends PagerAdapter {

	ArrayList<JobsList> arrayList;

	public MyViewPagerAdapter(ArrayList<JobsList> arrayList) {
		super();
		this.arrayList = arrayList;
	}

	public void update() {
		for (int i = 0; i < arrayList.size(); i++) {
			arrayList.get(i).update();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = arrayList.get(position).getView();
		// The View itself is returned as the page key, which isViewFromObject compares by
		// identity.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
