/*
 * Adapter for school and class notices. The constructor caches the child's class id and the login
 * info. `addDataHead` inserts new notices at the top. `getView` binds an icon and label chosen by
 * notice type, together with the title, time and HTML body. Tapping the row or its body calls
 * `clickF`, which builds a web-page URL from the notice, the class id, the session id and a
 * user-type code, then opens it in `H5DetailActivity` for a result.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.bean.JiaXiaoBean;
import com.renrenor.homework.customview.RoundImageView;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.UrlTool;

import java.util.ArrayList;

/**
 * 家校联系列表Adapter（家校联系界面）
 *
 */
public class JiaXiaoAdapter extends BaseListAdapter<JiaXiaoBean> {
    private int classId;
    private LoginSp loginSp;
    private String userId;
    public JiaXiaoAdapter(Activity context) {
        super(context);
        // The class id and user id are read once here, so a later change in `LoginSp` is not
        // reflected by this adapter.
        classId = LoginSp.getInstance(context).getChildClass().getId();
        loginSp = LoginSp.getInstance(context);
        userId = loginSp.getLoginInfo(). getId();
    }

    /**
     * 在列表头部添加条目
     */
    public void addDataHead(JiaXiaoBean bean) {
        if (mList == null) {
            mList = new ArrayList<JiaXiaoBean>();
        }
        mList.add(0, bean);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JiaXiaoBean bean = mList.get(position);
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_jiaxiao, null);
            holder = new ViewHolder();
            holder.headIv = (RoundImageView) v.findViewById(R.id.item_jiaxiao_headIv);
            holder.nameTv = (TextView) v.findViewById(R.id.item_jiaxiao_name);
            holder.timeTv = (TextView) v.findViewById(R.id.item_jiaxiao_time);
            holder.titleTv = (TextView) v.findViewById(R.id.item_jiaxiao_title);
            holder.contentTv = (TextView) v.findViewById(R.id.item_jiaxiao_content);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Type 1 shows the school icon and label, and type 2 shows the class icon and label. Any
        // other type keeps whatever a recycled view last showed.
        if(bean.getType() == 1) {
            holder.headIv.setImageResource(R.drawable.jiaxiao_icon);
            holder.nameTv.setText("学校通知");
        }else if(bean.getType() == 2) {
            holder.headIv.setImageResource(R.drawable.banji_icon);
            holder.nameTv.setText("班级通知");
        }
        holder.titleTv.setText(bean.getTitle());
        holder.timeTv.setText(DateTool.formatWeek(DateTool.timeLong2Date3(bean.getSendTime())));
        holder.contentTv.setText(Html.fromHtml(bean.getNoticeContent()), TextView.BufferType.SPANNABLE);
        holder.contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        // The body uses `LinkMovementMethod`, so it gets its own click listener that opens the
        // detail page like the rest of the row.
        holder.contentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickF(bean);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickF(bean);
            }
        });
        return v;
    }

    private void clickF(JiaXiaoBean bean){
            Intent intent = new Intent(mContext, H5DetailActivity.class);
            String baseUrl = UrlTool.baseHttp;
            baseUrl += "/";
            int id;
            String typeString;
            // Teachers use the notice id with type string "10000". Students use the receiver id
            // with "1", and every other user type uses the receiver id with "3".
            if(MyApplication.currentUserType.equals("teacher")){
                id=bean.getId();
                typeString = "10000";
            }else if(MyApplication.currentUserType.equals("student")){
                id=bean.getReceiverId();
                typeString = "1";
            }else {
                id=bean.getReceiverId();
                typeString = "3";
            }

            // The session id is read on each click. For example, a teacher with notice id 12,
            // class 5 and session S gets baseHttp +
            // "/estarfe/js/app/bbh/index.html#/notice/12/5/S/10000".
            intent.putExtra("url", baseUrl+"estarfe/js/app/bbh/index.html#/notice/"+id+"/"+classId+"/"+ loginSp.getLoginInfo().getJsessionId()+"/"+typeString);
            intent.putExtra("name", "通知详情");
            mContext.startActivityForResult(intent,Activity.RESULT_FIRST_USER);
    }

    private class ViewHolder {
        RoundImageView headIv;
        TextView timeTv;
        TextView contentTv;
        TextView nameTv;
        TextView titleTv;
    }
}
