/*
 * Renders a list of comments, each row showing avatar, author, time and text, and lets a row be
 * deleted through a confirmation popup. getView picks the author label by comparing the comment's
 * creator id with the userId given to the constructor. It decides whether the delete link shows
 * from that same comparison and from the signed-in class role read from LoginSp. A delete click
 * rebuilds the popup for that row and shows it. The popup's confirm button calls deletShuoshuoPl,
 * which removes the row from mList and reports the index through the DeletePingLun callback once
 * the server succeeds.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
 * 评论 adapter
 */
public class PingLunAdapter extends BaseListAdapter<ProblemRequstBodyBean> {
    /**
     * Id of the signed-in user; a comment whose creator id equals it is labelled "我" and always
     * gets a delete link.
     */
    private String userId;
    /**
     * Fetched lazily on the first long-press copy and reused after that.
     */
    private ClipboardManager mClipboard;
    /**
     * Rebuilt by initDeletPop on every delete click, so it holds the confirm handler for the last
     * clicked row; showDeletPop reads it and must run after initDeletPop.
     */
    PopupWindow mDeletPopupWindow;
    /**
     * Called with the removed index after a successful delete, with no null check, so setmDelete
     * must be called before any delete can complete.
     */
    private DeletePingLun mDelete;
    private AsyncHttpApi asyncHttpApi;

    public DeletePingLun getmDelete() {
        return mDelete;
    }

    public void setmDelete(DeletePingLun mDelete) {
        this.mDelete = mDelete;
    }

    /**
     * The context must be a BaseActivity, because request handles are added to its handles list,
     * and it must contain a title_text view that anchors the popup.
     */
    public PingLunAdapter(Activity context, String userId) {
        super(context);
        this.userId = userId;
        asyncHttpApi = AsyncHttpApi.getInstance(context);
    }

    /**
     * Inflates a full-screen popup whose confirm button deletes the comment at position; tapping
     * the background layout or the cancel button only dismisses it. The position is the one
     * captured when getView built the row's click listener.
     */
    private void initDeletPop(final int position) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.delete_popup_window, null);
        mDeletPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
        Button ok = (Button) layout.findViewById(R.id.btn_pop_ok);
        Button no = (Button) layout.findViewById(R.id.btn_pop_no);
        ok.setText("删除");
        no.setText("取消");

        layout.findViewById(R.id.delet_pop_ly).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDeletPopupWindow.dismiss();
            }
        });
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDeletPopupWindow.dismiss();
                // Dismisses before the request starts; the comment id is read from mList at the
                // captured position, so position 2 deletes the id of mList.get(2).
                deletShuoshuoPl(mList.get(position).getId(), position);
            }
        });
        no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDeletPopupWindow.dismiss();
            }
        });

    }

    /**
     * Acts as a toggle: a call while the popup is already showing closes it instead of showing it
     * again.
     */
    private void showDeletPop() {
        if (mDeletPopupWindow.isShowing()) {
            mDeletPopupWindow.dismiss();
        } else {
            mDeletPopupWindow.setFocusable(true);
            // Shown at the bottom of the window that holds the activity's title_text view; with
            // match-parent width and height the popup covers that window.
            mDeletPopupWindow.showAtLocation((View) mContext.findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ProblemRequstBodyBean bean = mList.get(position);
        // Rows are recycled: a fresh row is inflated once and its child views cached in a
        // ViewHolder tag, while a reused row takes its holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_pinglun, null);

            holder = new ViewHolder();
            holder.headerV = (ImageView) convertView
                    .findViewById(R.id.item_pinglun_headIv);
            holder.nameV = (TextView) convertView
                    .findViewById(R.id.item_pinglun_nameTv);
            holder.timeV = (TextView) convertView
                    .findViewById(R.id.item_pinglun_timeTv);
            holder.contentTv = (TextView) convertView
                    .findViewById(R.id.item_pinglun_contentTv);
            holder.deletTv = (TextView) convertView
                    .findViewById(R.id.item_pinglun_delet);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(bean.getUserIcon(),
                holder.headerV, getOptions(R.drawable.icon_person_small), null);
        holder.timeV.setText(DateTool.format(DateTool.timeLong2Date3(bean
                .getCreateTime())));
        // The null check sends comments without a creator id to the other branch instead of
        // throwing.
        if (bean.getCreaterId() != null && bean.getCreaterId().equals(userId)) {
            holder.nameV.setText("我");
            holder.deletTv.setVisibility(View.VISIBLE);
            holder.deletTv.setText("删除");
            holder.deletTv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    initDeletPop(position);
                    showDeletPop();
                }
            });
            // Type 0 is a plain comment; any other type is a reply showing "回复", the target name
            // in blue, a colon and the text, so a reply to X saying hi renders as 回复X:hi.
            if (bean.getType() == 0) {
                holder.contentTv.setText(bean.getContent());
            } else {
                holder.contentTv
                        .setText(Html.fromHtml("回复"
                                + "<font color=#4a7bba>"
                                + bean.getToUserName()
                                + "</font>:"
                                + bean.getContent()));
            }
        } else {
            // For other users' comments the link shows when the current class marks the user as a
            // confirmed teacher or as its creator; otherwise it is hidden, so a recycled row does
            // not keep a visible link.
            if (LoginSp.getInstance(mContext).getChildClass().isSureTeacher()) {
                holder.deletTv.setVisibility(View.VISIBLE);
                holder.deletTv.setText("删除");
                holder.deletTv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        initDeletPop(position);
                        showDeletPop();
                    }
                });
            } else if (LoginSp.getInstance(mContext).getChildClass().isCreater()) {
                holder.deletTv.setVisibility(View.VISIBLE);
                holder.deletTv.setText("删除");
                holder.deletTv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        initDeletPop(position);
                        showDeletPop();
                    }
                });
            } else {
                holder.deletTv.setVisibility(View.GONE);
            }
            holder.nameV.setText(bean.getTrueName());
            if (bean.getType() == 0) {
                holder.contentTv.setText(bean.getContent());
            } else {
                holder.contentTv
                        .setText(Html.fromHtml("回复"
                                + "<font color=#4a7bba>"
                                + bean.getToUserName()
                                + "</font>:"
                                + bean.getContent()));
            }

        }
        // Only text comments, content type 1, get copy on long-press.
        if (bean.getContentType() == 1) {
            holder.contentTv.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (mClipboard == null) {
                        mClipboard = (ClipboardManager) mContext
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    // ClipData and this ClipboardManager exist only from API level 11, so older
                    // devices skip the copy and show no toast.
                    if (Build.VERSION.SDK_INT >= 11) {
                        // 创建新的ClipData,参数：用户自定义的label，需要复制的纯文本
                        ClipData clipData = ClipData.newPlainText("simple text",
                                bean.getContent());
                        // 把clip对象放在剪贴板中
                        mClipboard.setPrimaryClip(clipData);
                        ToastUtil.show(mContext, "已复制到剪切板");
                    }

                    // Returning false leaves the long-press unconsumed, so the view's default
                    // long-press handling still runs.
                    return false;
                }
            });

        }
        return convertView;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView headerV;
        TextView nameV;
        TextView timeV;
        TextView contentTv;
        TextView deletTv;
    }

    /**
     * 删除说说评论
     */
    private void deletShuoshuoPl(final int commentId, final int possion) {
        // Shows a progress dialog, asks the server to delete the comment, and adds the request
        // handle to the host activity's handles list.
        customDialog.showToastBgProgress();
        RequestHandle handle = asyncHttpApi.deleteShuoshuoPl(commentId,
                new MyJsonHttpResponseHandler(mContext) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        customDialog.dismiss();
                        // Removes by the index captured at click time; when three rows are shown
                        // and index 1 is deleted, the old row 2 moves to index 1.
                        mList.remove(possion);
                        mDelete.delete(possion);
                        notifyDataSetChanged();
                    }

                    @Override
                    protected void onFailure(String msg) {
                        customDialog.dismiss();
                        ToastUtil.show(mContext.getApplication(), msg);
                    }

                    @Override
                    protected void onRestart() {
                        // Whenever the handler asks for a restart, the same delete is sent again
                        // with the same id and index.
                        deletShuoshuoPl(commentId, possion);
                    }
                });
        ((BaseActivity) mContext).handles.add(handle);
    }

    /**
     * Lets the owner mirror a deletion by receiving the index that was removed from this adapter's
     * list.
     */
    public static interface DeletePingLun {
        void delete(int position);
    }
}
