/*
 * Adapter for the class notification list. `addDataHead` inserts a new notice at the top and
 * refreshes the list. `getView` binds the title, a week-style time, HTML content with tappable
 * links, and the sender label onto a reused holder.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.tools.DateTool;

import java.util.ArrayList;

/**
 * 班级通知（班级列表界面）adapter
 *
 */
public class InformAdapter extends BaseListAdapter<ChatBean> {
    public InformAdapter(Activity context) {
        super(context);
    }

    public void addDataHead(ChatBean bean) {
        // The list is created on demand, so a notice can be added before any list has been set.
        if (mList == null) {
            mList = new ArrayList<ChatBean>();
        }
        // Index 0 keeps the newest notice first.
        mList.add(0, bean);
        notifyDataSetChanged();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatBean bean = mList.get(position);
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_inform, null);
            holder = new ViewHolder();
            holder.classNameTv = (TextView) v.findViewById(R.id.item_inform_classname);
            holder.timeTv = (TextView) v.findViewById(R.id.item_inform_time);
            holder.senderTv = (TextView) v.findViewById(R.id.item_inform_sendername);
            holder.contentTv = (TextView)v.findViewById(R.id.item_inform_content);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.classNameTv.setText(bean.getTitle());
        // The raw time is first converted by `timeLong2Date3` and then formatted by `formatWeek`.
        holder.timeTv.setText(DateTool.formatWeek(DateTool.timeLong2Date3(bean.getTime())));

        // The HTML is stored as spannable text, and `LinkMovementMethod` makes its links respond
        // to taps.
        holder.contentTv.setText(Html.fromHtml(bean.getContent()), TextView.BufferType.SPANNABLE);
        holder.contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        // A null or empty sender clears the label, so a recycled row does not show the previous
        // sender.
        if(bean.getSenderName()!=null&& !bean.getSenderName().equals("")) {
            holder.senderTv.setText("发布人：" + bean.getSenderName());
        } else {
            holder.senderTv.setText("");
        }
        return v;
    }

    private class ViewHolder {
        TextView classNameTv;
        TextView timeTv;
        TextView senderTv;
        TextView contentTv;
    }
}
