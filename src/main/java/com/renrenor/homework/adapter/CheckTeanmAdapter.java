/*
 * Lists team entries, one name per row, in an item_check layout reused through a view holder. A
 * group entry shows its class name and any other entry shows its own name.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.CheckTeamBean;

public class CheckTeanmAdapter extends BaseListAdapter<CheckTeamBean> {

    public CheckTeanmAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckTeamBean bean = mList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_check, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameV = (TextView) convertView.findViewById(R.id.nine_name);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // getType must not be null, since equals is called on it; any value other than "group"
        // falls through to getName.
        if (bean.getType().equals("group")) {
            viewHolder.nameV.setText(bean.getClassName());
        } else {
            viewHolder.nameV.setText(bean.getName());
        }

        return convertView;
    }

    private class ViewHolder {
        TextView nameV;
    }

}
