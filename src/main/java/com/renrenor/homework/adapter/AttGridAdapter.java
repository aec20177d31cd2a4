/*
 * Fills a grid of attendees, showing each one's icon and name. Views are reused through a
 * ViewHolder. Each cell's divider line is shown or hidden based on its position and the list size.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.AttBodyBean;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AttGridAdapter extends BaseListAdapter<AttBodyBean> {

	private Activity context;

	public AttGridAdapter(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AttBodyBean bean = mList.get(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_finishgrid, null);
			holder = new ViewHolder();
			holder.headerV = (ImageView) convertView.findViewById(R.id.item_finishqk_header);
			holder.nameV = (TextView) convertView.findViewById(R.id.item_finishqk_name);
			holder.line = convertView.findViewById(R.id.item_finishqk_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Loads the user icon asynchronously, showing the small person drawable as the default.
		ImageLoader.getInstance().displayImage(bean.getUserIcon(), holder.headerV, getOptions(R.drawable.icon_person_small), null);
		holder.nameV.setText(bean.getUserName());

		// Hides the divider for the last size % 4 items. With 10 items, 10 % 4 = 2, so positions 8
		// and 9 hide it. With 8 items, the remainder is 0 and every line shows.
		if (position + mList.size() % 4 + 1 > mList.size()) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);

		}
		
		return convertView;
		
	}
	
	
	private class ViewHolder {
		ImageView headerV;
		TextView nameV;
		View line;
	}
	
	
	
	
}
