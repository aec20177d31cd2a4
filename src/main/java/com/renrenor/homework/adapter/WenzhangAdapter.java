/*
 * Binds article rows and handles likes and opening the article detail. Each row shows the author
 * icon, name, title, formatted time, HTML content, and browse, like and comment counts. The
 * constructor reads the class id and login store once and prepares two like drawables; each bind
 * picks one from the article's isDigg flag. Tapping the like count sends a like or an unlike
 * depending on that flag; on success the adapter updates the stored count and flag, plays a +1 or
 * -1 animation and redraws. Tapping the content or the row opens H5DetailActivity for the article
 * with request code 3.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.bean.WenzhangBean;
import com.renrenor.homework.customview.RoundImageView;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 文章adapter
 */

public class WenzhangAdapter extends BaseListAdapter<WenzhangBean> {


    private AsyncHttpApi asyncHttpApi;
    private LoginSp loginSp;
    /**
     * Read once at construction, so every like request from this adapter uses the class selected
     * at that time.
     */
    private int classId;
    /**
     * Shown while isDigg is 0; nozan is shown for any other value.
     */
    private Drawable zan;
    private Drawable nozan;



    public WenzhangAdapter(Activity activity){
        super(activity);
        asyncHttpApi = AsyncHttpApi.getInstance(activity);
        classId = LoginSp.getInstance(activity).getChildClass().getId();
        loginSp = LoginSp.getInstance(activity);

        // setCompoundDrawables draws each drawable within its own bounds instead of measuring it,
        // which is why both drawables get bounds from their minimum size.
        zan = activity.getResources().getDrawable( R.drawable.zannum);
        /// 这一步必须要做,否则不会显示.
        zan.setBounds(0, 0, zan.getMinimumWidth(), zan.getMinimumHeight());
        nozan = activity.getResources().getDrawable( R.drawable.zan2);
        /// 这一步必须要做,否则不会显示.
        nozan.setBounds(0, 0, nozan.getMinimumWidth(), nozan.getMinimumHeight());
    }

    /**
     * Inserts a new article at index 0 so it appears first, creates the list if none has been set,
     * and redraws.
     */
    public void addDataHead(WenzhangBean wenzhangBean) {
        if(mList == null) {
            mList = new ArrayList<>();
        }
        mList.add(0, wenzhangBean);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final WenzhangBean bean = mList.get(position);
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_wenzhang, null);
            ViewHolder holder = new ViewHolder();
            holder.headIv = (RoundImageView) view.findViewById(R.id.item_wenzhang_headIv);
            holder.nameTv = (TextView) view.findViewById(R.id.item_wenzhang_name);
            holder.timeTv = (TextView) view.findViewById(R.id.item_wenzhang_time);
            holder.titleTv = (TextView) view.findViewById(R.id.item_wenzhang_title);
            holder.contentTv  = (TextView) view.findViewById(R.id.item_wenzhang_content);
            holder.lookTv  = (TextView) view.findViewById(R.id.item_wenzhang_look);
            holder.zanTv  = (TextView) view.findViewById(R.id.item_wenzhang_zan);
            holder.pinglunTv  = (TextView) view.findViewById(R.id.item_wenzhang_pinglun);
            holder.animTv  = (TextView) view.findViewById(R.id.item_wenzhang_zananiTv);

            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        ImageLoader.getInstance().displayImage(bean.getUserIcon(), holder.headIv, getOptions(R.drawable.icon_person_small), null);
        holder.nameTv.setText(bean.getUsername());
        holder.titleTv.setText(bean.getTitle());
        holder.timeTv.setText(DateTool.format(DateTool.timeLong2Date3(bean.getCreateTime())));

        // The content is HTML. BufferType.SPANNABLE together with LinkMovementMethod lets links
        // inside it respond to taps.
        holder.contentTv.setText(Html.fromHtml(bean.getContent()), TextView.BufferType.SPANNABLE);
        holder.contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        // The counts are ints turned into strings by concatenation, because setText with an int
        // would be treated as a resource id.
        holder.lookTv.setText(bean.getBrowseNum() + "");
        holder.zanTv.setText(bean.getPraiseNum() + "");
        holder.pinglunTv.setText(bean.getCommentNum()+"");

        // The drawable is set on every bind because a recycled row keeps the one from its previous
        // article.
        if(bean.getIsDigg() == 0){
            holder.zanTv.setCompoundDrawables(zan, null, null, null);
        }else{
            holder.zanTv.setCompoundDrawables(nozan, null, null, null);
        }

        holder.zanTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read at tap time, so once a like succeeds and isDigg becomes 1, the
                // next tap sends the unlike. Both calls pass 3 as the object type.
                if(bean.getIsDigg() == 0){
                    zanShuoshuo(bean.getId(), classId, bean.getArticleId(), 3, position, holder);
                }else{
                    noZanShuoshuo(bean.getId(), classId, bean.getArticleId(), 3, position, holder);
                }
            }
        });

        holder.contentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail URL is the base from UrlTool.getHoneybeeUrl plus a fixed page path,
                // the article id and the session id. Article 12, for example, gives a URL ending
                // in /article/12/ followed by the session id. Request code 3 lets the activity
                // react on return.
                Intent intent = new Intent(mContext, H5DetailActivity.class);
                intent.putExtra("url", UrlTool.getHoneybeeUrl(0,mContext) + "estarfe/js/app/bbh/index.html#/article/"+bean.getId()+"/"+loginSp.getLoginInfo().getJsessionId());
                intent.putExtra("name", "文章详情");
                mContext.startActivityForResult(intent, 3);
            }
        });

        // The whole row opens the same page, so taps outside the content text behave the same way.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, H5DetailActivity.class);
                intent.putExtra("url", UrlTool.getHoneybeeUrl(0,mContext) + "estarfe/js/app/bbh/index.html#/article/"+bean.getId()+"/"+loginSp.getLoginInfo().getJsessionId());
                intent.putExtra("name", "文章详情");
                mContext.startActivityForResult(intent, 3);
            }
        });


        return view;
    }



    private class ViewHolder{
        RoundImageView headIv;
        TextView nameTv;
        TextView timeTv;
        TextView titleTv;
        TextView contentTv;
        TextView lookTv;
        TextView zanTv;
        TextView pinglunTv;
        TextView animTv;
    }

    /**
     * Sends a like for currObjId in classId. The handler updates the item at possion and animates
     * through the holder captured at bind time.
     */
    private void zanShuoshuo(int currObjId, int classId, int objId, int objType, final int possion, final ViewHolder holder) {

        asyncHttpApi.zanShuoshuo(currObjId, classId, objId, objType, new MyJsonHttpResponseHandler(mContext) {
            @Override
            public void onSuccess(JSONObject response) {

                // For example, 5 likes become 6 and isDigg becomes 1, so the next bind shows
                // nozan.
                mList.get(possion).setPraiseNum(mList.get(possion).getPraiseNum()+1);
                mList.get(possion).setIsDigg(1);
                Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.nn);
                holder.animTv.setVisibility(View.VISIBLE);
                holder.animTv.setText("+1");
                holder.animTv.startAnimation(anim);
                // Hides the +1 label again 1000 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.animTv.setVisibility(View.GONE);
                    }
                },1000);
                holder.zanTv.setCompoundDrawables(nozan, null, null, null);
                // Redraws all rows so the new count and drawable are bound from the updated item.
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure(String strMsg) {
                ToastUtil.show(mContext.getApplication(), strMsg);
            }

            @Override
            protected void onRestart() {
                // Retries with exactly the same arguments.
                zanShuoshuo(currObjId, classId, objId, objType, possion, holder);
            }
        });
    }

    /**
     * Mirrors zanShuoshuo to remove a like: the count drops by one, isDigg returns to 0, the label
     * shows -1 and zan is restored.
     */
    private void noZanShuoshuo(int currObjId, int classId, int objId, int objType, final int possion, final ViewHolder holder) {

        asyncHttpApi.noZanShuoshuo(currObjId, classId, objId, objType, new MyJsonHttpResponseHandler(mContext) {
            @Override
            public void onSuccess(JSONObject response) {

                // For example, 6 likes become 5, so a following tap sends a like again.
                mList.get(possion).setPraiseNum(mList.get(possion).getPraiseNum()-1);
                mList.get(possion).setIsDigg(0);
                Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.nn);
                holder.animTv.setVisibility(View.VISIBLE);
                holder.animTv.setText("-1");
                holder.animTv.startAnimation(anim);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.animTv.setVisibility(View.GONE);
                    }
                },1000);
                holder.zanTv.setCompoundDrawables(zan, null, null, null);
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure(String strMsg) {
                ToastUtil.show(mContext.getApplication(), strMsg);
            }

            @Override
            protected void onRestart() {
                // Retries the unlike with the same arguments.
                noZanShuoshuo(currObjId, classId, objId, objType, possion, holder);
            }
        });
    }
}
