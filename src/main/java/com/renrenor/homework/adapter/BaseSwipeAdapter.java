/*
 * Base for list adapters whose rows contain a SwipeLayout. Subclasses inflate rows and bind data,
 * while getView attaches an open listener once per new row and records which position each layout
 * currently shows. When a row opens, every other known layout is closed and openItems is reset to
 * that row's position, so at most one position is recorded as open.
 */
package com.renrenor.homework.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrenor.homework.swip.SimpleSwipeListener;
import com.renrenor.homework.swip.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 侧滑列表的基类：子类生成条目、填充数据，这里记录打开的条目（同时只打开一个）
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {
	/**
	 * Maps each swipe layout to the position it last displayed; recycled rows change position, so
	 * the entry is rewritten on each bind.
	 */
	private final HashMap<SwipeLayout, Integer> layouts = new HashMap<SwipeLayout, Integer>();
	private final ArrayList<Integer> openItems = new ArrayList<Integer>();

	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = generateView(position, parent);
			((SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position)))
					.addSwipeListener(new SimpleSwipeListener() {
						@Override
						public void onOpen(SwipeLayout layout) {
							for (SwipeLayout other : layouts.keySet()) {
								if (other != layout) {
									other.close();
								}
							}
							openItems.clear();
							openItems.add(layouts.get(layout));
						}
					});
		}
		// Runs for reused rows as well, keeping the map in step with recycling.
		layouts.put((SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position)), position);
		fillValues(position, convertView);
		return convertView;
	}

	public List<Integer> getOpenItems() {
		return openItems;
	}

	public void closeItem(int position) {
		// Removes by value (Integer) rather than by index.
		openItems.remove(Integer.valueOf(position));
		for (SwipeLayout layout : layouts.keySet()) {
			// Unboxes the Integer; each layout currently showing that position is closed.
			if (layouts.get(layout) == position) {
				layout.close();
			}
		}
	}
}
