/*
 * Renders the reply thread of a help question, where each row holds text, a voice clip or a
 * picture, chosen by the entry's content type. getView labels the author against the signed-in
 * userId and offers delete on the user's own entries. It also copies text on long-press, opens
 * pictures full screen in ProImagePagerActivity and plays voice through VoicePlayUtil. A voice tap
 * plays the cached file if one exists; otherwise downloadVoice fetches and saves it before
 * playing, and both paths install a playback listener that recolours the tapped row. Deletion goes
 * through a per-row confirm popup that calls delet, which removes the row once the server
 * succeeds.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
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
import com.renrenor.homework.activity.HelpQustListActivity;
import com.renrenor.homework.activity.ProImagePagerActivity;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.renrenor.homework.tools.VoicePlayUtil.PlayListener;
import com.renrenor.homework.tools.VoicePlayUtil.VOICEPAGE;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 帮助问题
 */
public class ProblemRequstAdapter extends
        BaseListAdapter<ProblemRequstBodyBean> {
    /**
     * Signed-in user id; entries whose creator id equals it are labelled with "我" and get a delete
     * link.
     */
    private String userId;
    /**
     * Fetched lazily on the first long-press copy and reused after that.
     */
    private ClipboardManager mClipboard;
    /**
     * Rebuilt on each delete click by initDeletPop, which must run before showDeletPop reads it.
     */
    PopupWindow mDeletPopupWindow;
    private ProblemRequstBodyBean problemBody;
    private AsyncHttpApi asyncHttpApi;

    /**
     * The context must be a BaseActivity holding a title_text view, and a HelpQustListActivity for
     * the reply handler's cast to succeed.
     */
    public ProblemRequstAdapter(ProblemRequstBodyBean bean, Activity context,
                                String userId) {
        super(context);
        this.userId = userId;
        this.problemBody = bean;
        asyncHttpApi = AsyncHttpApi.getInstance(context);
    }

    /**
     * Builds a full-screen confirm popup whose delete button calls delet for the entry at the
     * captured position; the background layout and cancel button only dismiss it.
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
                // The reply id comes from mList at the captured index, so position 0 deletes the
                // id of mList.get(0).
                delet(mList.get(position).getId(), position);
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
     * Acts as a toggle: when the popup is already showing, the call dismisses it instead.
     */
    private void showDeletPop() {
        if (mDeletPopupWindow.isShowing()) {
            mDeletPopupWindow.dismiss();
        } else {
            mDeletPopupWindow.setFocusable(true);
            mDeletPopupWindow.showAtLocation(
                    (View) mContext.findViewById(R.id.title_text), Gravity.BOTTOM, 0,
                    0);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ProblemRequstBodyBean bean = mList.get(position);
        // Rows are recycled: child views are looked up once and kept in the tag's ViewHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_help_chat, null);

            holder = new ViewHolder();
            holder.headerV = (ImageView) convertView
                    .findViewById(R.id.item_help_chat_headIv);
            holder.nameV = (TextView) convertView
                    .findViewById(R.id.item_help_chat_nameTv);
            holder.timeV = (TextView) convertView
                    .findViewById(R.id.item_help_chat_timeTv);
            holder.contentTv = (TextView) convertView
                    .findViewById(R.id.item_help_chat_contentTv);
            holder.picIv = (ImageView) convertView
                    .findViewById(R.id.item_help_chat_contentPic);
            holder.voicelayout = convertView
                    .findViewById(R.id.item_help_chat_voicelayout);
            holder.voice_speaker = (ImageView) convertView
                    .findViewById(R.id.item_help_chat_voice);
            holder.voice_play = (ImageView) convertView
                    .findViewById(R.id.item_help_chat_play);
            holder.deletTv = (TextView) convertView
                    .findViewById(R.id.item_help_chat_delet);
            holder.voice_text = (TextView) convertView
                    .findViewById(R.id.item_help_chat_voice_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(bean.getUserIcon(),
                holder.headerV, getOptions(R.drawable.icon_person_small), null);
        holder.timeV.setText(DateTool.formatChat(
                DateTool.timeLong2Date3(bean.getCreateTime()), true));
        // getCreaterId is dereferenced directly, so every entry must carry a creator id. An own
        // entry shows plain "我" when it has no target or the target name equals the author's name.
        // Otherwise it shows "我回复" and the target in blue, so a reply to X shows 我回复X.
        if (bean.getCreaterId().equals(userId)) {
            if (TextUtils.isEmpty(bean.getToUserName())) {
                holder.nameV.setText("我");
            } else {
                if (bean.getTrueName().equals(bean.getToUserName())) {
                    holder.nameV.setText("我");
                } else {
                    holder.nameV.setText(Html.fromHtml("我回复"
                            + "<font color=#4a7bba>" + bean.getToUserName()
                            + "</font>"));
                }
            }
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
            // Another user's entry shows the bare author name when the target name or id is empty
            // or the target id is the author's own. Otherwise author A answering B shows A回复B with
            // B in blue.
            if (TextUtils.isEmpty(bean.getToUserName()) || TextUtils.isEmpty(bean.getToUserId()) || bean.getToUserId().equals(bean.getCreaterId())) {
                holder.nameV.setText(bean.getTrueName());
            } else {
                holder.nameV.setText(Html.fromHtml(bean.getTrueName() + "回复"
                        + "<font color=#4a7bba>" + bean.getToUserName()
                        + "</font>"));
            }
            // The link is hidden for other users' entries; its "回复" text and the handler that
            // passes the entry to HelpQustListActivity.setEditHint are set but take effect only if
            // the link is made visible.
            holder.deletTv.setVisibility(View.GONE);
            holder.deletTv.setText("回复");
            holder.deletTv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((HelpQustListActivity) mContext).setEditHint(bean);
                }
            });
        }
        // Content type picks the row body: 1 text, 2 voice, 3 picture. Each branch shows one of
        // the three views and hides the other two, so a recycled row shows no stale body.
        if (bean.getContentType() == 1) {
            holder.contentTv.setVisibility(View.VISIBLE);
            holder.contentTv.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (mClipboard == null) {
                        mClipboard = (ClipboardManager) mContext
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    // ClipData and this ClipboardManager exist only from API level 11, so older
                    // devices copy nothing.
                    if (Build.VERSION.SDK_INT >= 11) {
                        // 创建新的ClipData,参数：用户自定义的label，需要复制的纯文本
                        ClipData clipData = ClipData.newPlainText(
                                "simple text", bean.getContent());
                        // 把clip对象放在剪贴板中
                        mClipboard.setPrimaryClip(clipData);
                        ToastUtil.show(mContext, "已复制到剪切板");
                    }
                    // Returning false leaves the long-press unconsumed for default handling.
                    return false;
                }
            });
            holder.picIv.setVisibility(View.GONE);
            holder.voicelayout.setVisibility(View.GONE);
            holder.contentTv.setText(bean.getContent());
        } else if (bean.getContentType() == 2) {
            holder.contentTv.setVisibility(View.GONE);
            holder.picIv.setVisibility(View.GONE);
            holder.voicelayout.setVisibility(View.VISIBLE);
            // For voice entries the content is the clip URL and length is the duration text.
            setVoice(holder, bean.getContent(), bean.getLength(), position);
        } else if (bean.getContentType() == 3) {
            holder.contentTv.setVisibility(View.GONE);
            holder.picIv.setVisibility(View.VISIBLE);
            holder.voicelayout.setVisibility(View.GONE);
            // For pictures the content is the image URL, with cach_one as the placeholder image.
            ImageLoader.getInstance().displayImage(bean.getContent(),
                    holder.picIv, getOptions(R.drawable.cach_one), null);
            holder.picIv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 将照片显示到大图
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(bean.getContent());
                    if (urls.size() > 0) {
                        // The viewer receives a one-item list, starting index 0 and the code
                        // "isshow".
                        Intent intent = new Intent(mContext,
                                ProImagePagerActivity.class);
                        intent.putExtra("imagelist", urls);
                        intent.putExtra("currentNum", 0);
                        intent.putExtra("code", "isshow");
                        mContext.startActivity(intent);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Caches a row's child views so recycled rows skip the lookups.
     */
    private class ViewHolder {
        ImageView headerV;
        TextView nameV;
        TextView timeV;
        TextView contentTv;
        ImageView picIv;
        View voicelayout;
        ImageView voice_speaker, voice_play;
        TextView jiazhangTv;
        TextView deletTv;
        TextView voice_text;
    }

    /**
     * Binds a voice row: the duration gets a ″ mark, so length "5" shows as 5″, and a click either
     * plays the clip or downloads it first.
     */
    private void setVoice(final ViewHolder holder, final String voiceurl,
                          String length, final int position) {
        holder.voice_text.setText(length + "″");
        // Returning true consumes the long-press, so releasing it does not also fire the voice
        // area's click.
        holder.voicelayout.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // 消费长按事件
                return true;
            }

        });
        holder.voicelayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local name is derived from the URL by ByteUtil.getVoiceName; when
                // ByteUtil.checkFile finds that file, the clip plays with no download.
                if (ByteUtil
                        .checkFile(ByteUtil.getVoiceName(voiceurl))) {
                    try {
                        VoicePlayUtil.playVoiceUrl(
                                ByteUtil.getVoiceName(voiceurl),
                                holder.voice_speaker, true, position,
                                VOICEPAGE.HOMEWORKFEED);
                        // VoicePlayUtil.listener is one static field, so each tap replaces it and
                        // only the last tapped row's holder is updated. start turns the duration
                        // text white with the play icon; finish restores the green text and the
                        // stop icon.
                        VoicePlayUtil.listener = new PlayListener() {

                            @Override
                            public void start() {
                                holder.voice_text.setTextColor(Color
                                        .parseColor("#ffffff"));
                                holder.voice_play
                                        .setImageResource(R.drawable.home_item_play);
                            }

                            @Override
                            public void finish() {
                                holder.voice_text.setTextColor(Color
                                        .parseColor("#9ac047"));
                                holder.voice_play
                                        .setImageResource(R.drawable.home_item_stop);
                            }
                        };
                    } catch (Exception e) {
                        // Any playback failure puts the row back in its idle look.
                        e.printStackTrace();
                        holder.voice_text.setTextColor(Color
                                .parseColor("#9ac047"));
                        holder.voice_play
                                .setImageResource(R.drawable.home_item_stop);
                    }
                } else {
                    // With no cached file, the clip is downloaded, saved under the derived name
                    // and then played.
                    downloadVoice(holder, voiceurl,
                            ByteUtil.getVoiceName(voiceurl),
                            holder.voice_speaker, position);
                }
            }
        });
    }

    /**
     * 下载音频并播放
     */
    private void downloadVoice(final ViewHolder viewHolder, final String url,
                               final String path, final ImageView imageView, final int pos) {
        // Fetches the raw clip bytes and hands them to ByteUtil.getFile with the target path. It
        // then plays the clip with the same listener setup as a cached play. The request handle is
        // added to the host activity's handles list.
        RequestHandle handle = asyncHttpApi.download(url,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        // Saving comes before playback because the player is given a file name,
                        // the same name setVoice checks for a cached copy.
                        ByteUtil.getFile(arg2, path);
                        try {
                            VoicePlayUtil.playVoiceUrl(
                                    ByteUtil.getVoiceName(path), imageView,
                                    true, pos, VOICEPAGE.HOMEWORKFEED);
                            VoicePlayUtil.listener = new PlayListener() {

                                @Override
                                public void start() {
                                    viewHolder.voice_text.setTextColor(Color
                                            .parseColor("#ffffff"));
                                    viewHolder.voice_play
                                            .setImageResource(R.drawable.home_item_play);
                                }

                                @Override
                                public void finish() {
                                    viewHolder.voice_text.setTextColor(Color
                                            .parseColor("#9ac047"));
                                    viewHolder.voice_play
                                            .setImageResource(R.drawable.home_item_stop);
                                }
                            };
                        } catch (Exception e) {
                            e.printStackTrace();
                            viewHolder.voice_text.setTextColor(Color
                                    .parseColor("#9ac047"));
                            viewHolder.voice_play
                                    .setImageResource(R.drawable.home_item_stop);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                          Throwable arg3) {
                        // A failed download only shows a toast; nothing is played and the row
                        // keeps its look.
                        ToastUtil.show(mContext.getApplication(), "下载语音失败");
                    }
                });
        ((BaseActivity) mContext).handles.add(handle);
    }

    /**
     * 删除
     */
    private void delet(final int problemId, final int possion) {
        // Shows progress and asks the server to delete the reply by id. On success it removes the
        // row at the captured index and refreshes the list; unlike the comment adapter, it
        // notifies no outside callback.
        customDialog.showToastBgProgress();
        RequestHandle handle = asyncHttpApi.delReply(problemId,
                new MyJsonHttpResponseHandler(mContext) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        customDialog.dismiss();
                        // Removes by the index captured at click time; deleting index 1 of three
                        // rows moves the old row 2 up to index 1.
                        mList.remove(possion);
                        notifyDataSetChanged();
                    }

                    @Override
                    protected void onFailure(String msg) {
                        customDialog.dismiss();
                        ToastUtil.show(mContext.getApplication(), msg);
                    }

                    @Override
                    protected void onRestart() {
                        // When the handler asks for a restart, the same delete is sent again with
                        // the same id and index.
                        delet(problemId, possion);
                    }
                });
        ((BaseActivity) mContext).handles.add(handle);
    }
}
