/*
 * Binds the finished-list entries into grid cells. Each cell shows the person's icon, with a small
 * person placeholder while it loads, their true name, and a divider that is hidden for the
 * trailing entries.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.JobOverInfoBody;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 已完成名单GridView适配器
 */
public class TeacherFinishGridAdapter extends BaseListAdapter<JobOverInfoBody>{

    private Activity context;

    public TeacherFinishGridAdapter(Activity activity){
        super(activity);
        this.context = activity;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        final JobOverInfoBody bean = mList.get(position);
        // A cell is inflated only when no recycled view is passed in, and its child views are
        // cached in a ViewHolder tag for reuse.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_finishgrid, null);
            ViewHolder holder = new ViewHolder();
            holder.headerV = (ImageView) view.findViewById(R.id.item_finishqk_header);
            holder.nameV = (TextView) view.findViewById(R.id.item_finishqk_name);
            holder.line = view.findViewById(R.id.item_finishqk_line);
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        ImageLoader.getInstance().displayImage(bean.getUserIcon(), holder.headerV, getOptions(R.drawable.icon_person_small), null);
        holder.nameV.setText(bean.getTrueName());

        // 最后一行不显示分割线
        if (position + mList.size() % 4 + 1 > mList.size()) {
            // Reached when position + size % 4 + 1 > size. With 10 entries, 10 % 4 is 2, so
            // positions 8 and 9 qualify and lose the divider.
            holder.line.setVisibility(View.GONE);
        } else {
            // Set explicitly because a recycled cell may still carry GONE from the position it
            // showed before.
            holder.line.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private class ViewHolder{
        ImageView headerV;
        TextView nameV;
        View line;
    }
}
