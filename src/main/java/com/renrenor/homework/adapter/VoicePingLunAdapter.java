/*
 * Binds voice-homework comments into list rows and carries out their deletion. Each row shows the
 * commenter's icon, formatted time and content; replies render as 回复 plus the target name in blue,
 * and comments created by userId are labelled 我. The delete link appears on the viewer's own
 * comments, and on other comments when LoginSp reports a confirmed teacher or the creator. Tapping
 * it builds a full-screen confirm popup for that position, and confirming sends the request, drops
 * the row, reports the position to the DeletePingLun listener and redraws. Content of type 1 can
 * be copied by long press.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.BaseActivity;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * 语音作业评论list适配器
 */
public class VoicePingLunAdapter extends BaseListAdapter<ProblemRequstBodyBean> {

    /**
     * Compared with each comment's creator id to decide which rows are the viewer's own.
     */
    private String userId;
    private AsyncHttpApi asyncHttpApi;
    /**
     * Fetched on the first copy long press and reused after that.
     */
    private ClipboardManager mClipboard;
    /**
     * Receives the removed position after a successful delete. onSuccess calls it without a null
     * check, so it must be set before any deletion completes.
     */
    private DeletePingLun mDelete;

    /**
     * Replaced by a new window on every delete tap, bound to that row's position.
     */
    PopupWindow mDeletPopupWindow;

    public DeletePingLun getmDelete() {
        return mDelete;
    }

    public void setmDelete(DeletePingLun mDelete) {
        this.mDelete = mDelete;
    }

    public VoicePingLunAdapter(Activity activity, String userId){
        super(activity);
        this.userId = userId;
        asyncHttpApi = AsyncHttpApi.getInstance(activity);
    }

    /**
     * Builds the confirm popup for one row. Tapping the surrounding layout, cancel or delete
     * dismisses it, and delete also starts the request for mList.get(position).
     */
    private void initDeletePop(final int position){
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewPop = mLayoutInflater.inflate(R.layout.delete_popup_window, null);
        // MATCH_PARENT on both axes makes the popup cover the window, so its outer layout can
        // catch taps outside the buttons.
        mDeletPopupWindow = new PopupWindow(viewPop, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT );

        // transparent background, only set animation
        mDeletPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);

        Button delete = (Button) viewPop.findViewById(R.id.btn_pop_ok);
        Button quxiao = (Button) viewPop.findViewById(R.id.btn_pop_no);
        delete.setText("删除");
        quxiao.setText("取消");
        viewPop.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
                deleteShuoshuoPl(mList.get(position).getId(), position);
            }
        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeletPopupWindow.dismiss();
            }
        });
    }

    /**
     * Requires initDeletePop to have run first. Making the window focusable before showing it lets
     * it take touch and key input; it is anchored at the bottom of the window holding the
     * activity's title_text view.
     */
    private void showDeletPop() {
        if (mDeletPopupWindow.isShowing()){
            mDeletPopupWindow.dismiss();
        }else {
            mDeletPopupWindow.setFocusable(true);
            mDeletPopupWindow.showAtLocation((View) mContext.findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
        }
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ProblemRequstBodyBean bean = mList.get(position);
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_pinglun, null);
            ViewHolder holder = new ViewHolder();
            holder.headerV = (ImageView) view.findViewById(R.id.item_pinglun_headIv);
            holder.nameV = (TextView) view.findViewById(R.id.item_pinglun_nameTv);
            holder.timeV = (TextView) view.findViewById(R.id.item_pinglun_timeTv);
            holder.contentTv = (TextView) view.findViewById(R.id.item_pinglun_contentTv);
            holder.deletTv = (TextView) view.findViewById(R.id.item_pinglun_delet);
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        ImageLoader.getInstance().displayImage(bean.getUserIcon(), holder.headerV, getOptions(R.drawable.icon_person_small), null);
        holder.timeV.setText(DateTool.format(DateTool.timeLong2Date3(bean.getCreateTime())));

        // The null check keeps equals from running on a missing creator id. A matching id grants
        // delete whatever the viewer's role.
        if(bean.getCreaterId()!=null && bean.getCreaterId().equals(userId)){
            holder.nameV.setText("我");
            holder.deletTv.setVisibility(View.VISIBLE);
            holder.deletTv.setText("删除");
            holder.deletTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initDeletePop(position);
                    showDeletPop();
                }
            });
            // Type 0 is a plain comment and any other type is a reply. For example, target name A
            // and content ok give 回复A:ok, with A in #4a7bba.
            if(bean.getType() == 0){
                holder.contentTv.setText(bean.getContent());
            }else{
                holder.contentTv.setText(Html.fromHtml("回复<font color=#4a7bba>" + bean.getToUserName() +"</font>:" + bean.getContent()));
            }

        }else{
            //教师登录显示删除按钮
            if (LoginSp.getInstance(mContext).getChildClass().isSureTeacher()) {
                holder.deletTv.setVisibility(View.VISIBLE);
                holder.deletTv.setText("删除");
                holder.deletTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        initDeletePop(position);
                        showDeletPop();
                    }
                });
            } else {
                // Non-teachers still get the delete link when LoginSp marks them as the class
                // creator. Everyone else has it hidden, which must be set explicitly because
                // recycled rows may keep VISIBLE.
                if (LoginSp.getInstance(mContext).getChildClass().isCreater()) {
                    holder.deletTv.setVisibility(View.VISIBLE);
                    holder.deletTv.setText("删除");
                    holder.deletTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            initDeletePop(position);
                            showDeletPop();
                        }
                    });
                } else {
                    holder.deletTv.setVisibility(View.GONE);
                }
            }
            holder.nameV.setText(bean.getTrueName());
            if(bean.getType() == 0){
                holder.contentTv.setText(bean.getContent());
            }else{
                holder.contentTv.setText(Html.fromHtml("回复<font color=#4a7bba>" + bean.getToUserName() +"</font>:" + bean.getContent()));
            }
        }

        // Only content type 1 gets copy support. Other types clear the listener so a recycled row
        // does not copy the previous comment's text.
        if(bean.getContentType() == 1){
            holder.contentTv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mClipboard == null){
                        mClipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    // ClipData and setPrimaryClip exist only from Honeycomb on, so older devices
                    // copy nothing and show no toast.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                    }
                    else {
                        ClipData clip = ClipData.newPlainText("simple text", bean.getContent());
                        mClipboard.setPrimaryClip(clip);
                        ToastUtil.show(mContext,"已复制到剪切板");
                    }
                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling on the view can still run.
                    return false;
                }
            });

        } else {
            holder.contentTv.setOnLongClickListener(null);
        }

        return view;
    }

    private class ViewHolder{
        ImageView headerV;
        TextView nameV;
        TextView timeV;
        TextView contentTv;
        TextView deletTv;
    }

    /**
     * Shows a progress dialog, sends the delete for commentId and stores the request handle in the
     * hosting BaseActivity's handles list, so mContext must be a BaseActivity.
     */
    private void deleteShuoshuoPl(final int commentId, final int possion) {
        customDialog.showToastBgProgress();
        RequestHandle handle = asyncHttpApi.deletVoicePl(commentId, new MyJsonHttpResponseHandler(mContext) {
            @Override
            public void onSuccess(JSONObject response) {

                customDialog.dismiss();
                // Removes by the index captured when the popup was built, then reports that same
                // index to the listener before redrawing.
                mList.remove(possion);
                mDelete.delete(possion);
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure(String strMsg) {
                customDialog.dismiss();
                ToastUtil.show(mContext.getApplication(), strMsg);
            }

            @Override
            protected void onRestart() {
                // Resends the delete with the same comment id and position.
                deleteShuoshuoPl(commentId, possion);
            }
        });
        ((BaseActivity) mContext).handles.add(handle);
    }

    public interface DeletePingLun{
        void delete(int position);
    }

}
