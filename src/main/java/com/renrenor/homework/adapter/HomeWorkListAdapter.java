/*
 * Adapter for the homework list. `getView` reuses a `ViewHolder`, then `setData2UI` fills it.
 * `setData2UI` chooses the status badge from the current user type and `code`, and chooses the
 * content block from the content type. Photo-and-text rows get a nested `HomeWorkImgAdapter` grid
 * plus attachment links through `setPhotoText`. Voice rows play a locally cached file, or fetch it
 * first through `downloadVoice`. Tapping the row or its help count opens the detail activity for a
 * result. All rows share the static `VoicePlayUtil.listener`, so only the most recently tapped row
 * receives play start and finish callbacks.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.BaseActivity;
import com.renrenor.homework.activity.BaseFragmentActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.TeacherDetailJob_MobileAct;
import com.renrenor.homework.bean.Attachment;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.customview.GrideViewForScrollView;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;

public class HomeWorkListAdapter extends BaseListAdapter<HomeWork> {
    /**
     * The `code` field is only consulted for users who are neither teacher nor student. A value of
     * 1 switches the badge to signed or unsigned instead of expired.
     */
    private int code;

    public HomeWorkListAdapter(Activity activity, int code) {
        super(activity);
        this.code = code;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_homework, null);
            // A holder is built only for newly inflated views. Recycled views carry theirs in the
            // tag.
            ViewHolder holder = new ViewHolder();
            findViews(v, holder);
            v.setTag(holder);
        }
        // Binding runs on every call. Each visibility must therefore be set explicitly, or a
        // recycled row would keep the previous row's state.
        setData2UI(position, (ViewHolder) v.getTag());
        // The listener is reassigned on each bind so that it captures the current `position`, not
        // the one the view was first created for.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                HomeWork work = mList.get(position);
                Intent intent = new Intent();
                intent.setClass(mContext, TeacherDetailJob_MobileAct.class);
                intent.putExtra("homework", work);
                // `RESULT_FIRST_USER` (value 1) is used here as the request code.
                mContext.startActivityForResult(intent, Activity.RESULT_FIRST_USER);
            }
        });
        return v;
    }

    private void setData2UI(final int position, ViewHolder holder) {
        HomeWork work = mList.get(position);
        holder.up_timeView.setText(DateTool.format(work.getCreateTime()));
        holder.up_textView.setText(work.getTitle());
        // Tapping the help count does the same thing as tapping the whole row.
        holder.up_helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeWork work = mList.get(position);
                Intent intent = new Intent();
                intent.setClass(mContext, TeacherDetailJob_MobileAct.class);
                intent.putExtra("homework", work);
                mContext.startActivityForResult(intent, Activity.RESULT_FIRST_USER);
            }
        });

        ImageLoader.getInstance().displayImage(work.getUserIcon(), holder.up_headView,
                getOptions(R.drawable.icon_person_small), null);
        holder.nameTv.setText(work.getTrueName());
        holder.finishtimeView.setText("请在" + DateTool.getfinishTime(work.getFinishTime()) + "前完成作业");

        //作业状态,判断overTime上是否显示 已过期     signStatus上是否显示 已签字
        if (MyApplication.currentUserType.equals("teacher")) {
            // Teachers never see the badge.
            holder.overtime_img.setVisibility(View.GONE);
        } else {
            // For students, the expired badge (overdue and unfinished) takes precedence over the
            // signed badge. For example, a student with overTime 1, finishStatus 0 and signStatus
            // 1 sees "已过期". With finishStatus 1 instead, the same student sees "已签字".
            int overTime = work.getOverTime();// 0表示未过期，1表示已过期
            int finishStatus = work.getFinishStatus();// 0表示未完成，1表示已完成
            if (MyApplication.currentUserType.equals("student")) {
                if (overTime == 1 && finishStatus == 0) {
                    holder.overtime_img.setVisibility(View.VISIBLE);
                    holder.overtime_img.setText("已过期");
                    holder.overtime_img.setBackgroundResource(R.drawable.over);
                } else if (work.getSignStatus() == 1) {
                    holder.overtime_img.setVisibility(View.VISIBLE);
                    holder.overtime_img.setBackgroundResource(R.drawable.ok);
                    holder.overtime_img.setText("已签字");
                } else {
                    holder.overtime_img.setVisibility(View.GONE);
                }
            } else {
                // For other user types, `code` 1 shows a signed badge when signStatus is 1.
                // Otherwise it shows an unsigned badge only when isVideo is 0. Any other `code`
                // falls back to the expired-only rule.
                if (code == 1) {
                    if (work.getSignStatus() == 1) {
                        holder.overtime_img.setVisibility(View.VISIBLE);
                        holder.overtime_img.setBackgroundResource(R.drawable.ok);
                        holder.overtime_img.setText("已签字");
                    } else {
                        if (work.getIsVideo() == 0) {
                            holder.overtime_img.setVisibility(View.VISIBLE);
                            holder.overtime_img.setText("未签字");
                            holder.overtime_img
                                    .setBackgroundResource(R.drawable.over);
                        } else {
                            holder.overtime_img.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (overTime == 1 && finishStatus == 0) {
                        holder.overtime_img.setVisibility(View.VISIBLE);
                        holder.overtime_img.setText("已过期");
                        holder.overtime_img.setBackgroundResource(R.drawable.over);
                    } else {
                        holder.overtime_img.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Only teachers see the count of students who finished. The help count is shown for every
        // user type whenever it is above zero.
        if (MyApplication.currentUserType.equals("teacher")) {
            holder.finishNumView.setVisibility(View.VISIBLE);
            holder.finishNumView.setText(work.getFinishNum() + "人已完成");
            if (work.getHelpNum() > 0) {
                holder.up_helpView.setVisibility(View.VISIBLE);
                holder.up_helpView.setText(work.getHelpNum() + "个问题");
            } else {
                holder.up_helpView.setVisibility(View.GONE);
            }
        } else {
            holder.finishNumView.setVisibility(View.GONE);
            if (work.getHelpNum() > 0) {
                holder.up_helpView.setVisibility(View.VISIBLE);
                holder.up_helpView.setText(work.getHelpNum() + "个问题");
            } else {
                holder.up_helpView.setVisibility(View.GONE);
            }
        }


        // The content type selects the block: 1 is photo and text, 2 is voice, and 0 is neither.
        // Any other value leaves both blocks at the visibility the recycled view already had.
        int type = work.getContentType();
        //图文
        if (type == 1) {
            holder.voicelayout.setVisibility(View.GONE);
            holder.phototextlayout.setVisibility(View.VISIBLE);
            setPhotoText(holder, work);
        }
        //语音
        if (type == 2) {
            holder.voicelayout.setVisibility(View.VISIBLE);
            holder.phototextlayout.setVisibility(View.GONE);
            setVoice(holder, work, position);
        }
        //无内容
        if (type == 0) {
            holder.voicelayout.setVisibility(View.GONE);
            holder.phototextlayout.setVisibility(View.GONE);
        }

    }

    private void setVoice(final ViewHolder holder, HomeWork work, final int position) {
        // The length is shown followed by the ″ mark.
        holder.voice_text.setText(work.getLength() + "″");

        // For voice entries, amContent holds the audio URL. For photo-and-text entries,
        // `setPhotoText` shows the same field as text.
        final String url = work.getAmContent();
        holder.voicelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The local file name is derived from the URL. If that file already exists, it is
                // played directly. Otherwise it is downloaded to that name first.
                if (ByteUtil.checkFile(ByteUtil.getVoiceName(url))) {
                    try {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(url), holder.voice_speaker, true, position, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
                        // The listener is a static field, so assigning it replaces the one from
                        // any row tapped earlier. Its callbacks switch this row between the
                        // playing look (white text, play icon) and the stopped look (green text,
                        // stop icon).
                        VoicePlayUtil.listener = new VoicePlayUtil.PlayListener() {
                            @Override
                            public void start() {
                                holder.voice_text.setTextColor(Color.parseColor("#ffffff"));
                                holder.voice_play.setImageResource(R.drawable.home_item_play);
                            }

                            @Override
                            public void finish() {
                                holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
                                holder.voice_play.setImageResource(R.drawable.home_item_stop);
                            }
                        };

                    } catch (Exception e) {
                        // If playback throws, the row is put back into the stopped look.
                        e.printStackTrace();
                        holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
                        holder.voice_play.setImageResource(R.drawable.home_item_stop);
                    }
                } else {
                    downloadVoice(holder, url, ByteUtil.getVoiceName(url), holder.voice_speaker, position);
                }
            }
        });
    }


    /**
     * Downloads the audio, writes the bytes to `path`, and then plays it exactly as the cached
     * branch does. On failure, only a toast is shown.
     */
    private void downloadVoice(final ViewHolder holder, String url, final String path, final ImageView imageView,
                               final int position) {
        RequestHandle handle = AsyncHttpApi.getInstance(mContext).download(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                ByteUtil.getFile(arg2, path);
                try {
                    VoicePlayUtil.playVoiceUrl(path, imageView, true, position, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
                    VoicePlayUtil.listener = new VoicePlayUtil.PlayListener() {
                        @Override
                        public void start() {
                            holder.voice_text.setTextColor(Color.parseColor("#ffffff"));
                            holder.voice_play.setImageResource(R.drawable.home_item_play);
                        }

                        @Override
                        public void finish() {
                            holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
                            holder.voice_play.setImageResource(R.drawable.home_item_stop);
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
                    holder.voice_play.setImageResource(R.drawable.home_item_stop);
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                ToastUtil.show(mContext.getApplication(), "下载语音失败");
            }
        });
        // The request handle is added to the host activity's `handles` list. The two type checks
        // are independent, so each matching base class receives it.
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).handles.add(handle);
        }
        if (mContext instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mContext).handles.add(handle);
        }
    }

    /**
     * Fills the photo-and-text block: an image grid of at most four cells, the body text, and a
     * list of attachment names that open when tapped.
     */
    private void setPhotoText(ViewHolder holder, HomeWork work) {
        //文字和图片部分

        ArrayList<String> imgurls = work.getImageUrls();
        if (imgurls != null && imgurls.size() > 0) {
            holder.gridView.setVisibility(View.VISIBLE);
            ArrayList<String> litUrls = new ArrayList<String>();
            // With more than four images, the first four are copied into a new list. Otherwise the
            // original list is shown as is. For example, 6 URLs give cells 0 to 3, while the pager
            // still receives all 6.
            if (imgurls.size() > 4) {
                for (int i = 0; i < 4; i++) {
                    litUrls.add(imgurls.get(i));
                }
            } else {
                litUrls = imgurls;
            }
            // A new grid adapter is created on every bind. It receives the full list for the pager
            // and the shortened list for display.
            HomeWorkImgAdapter imgAdapter = new HomeWorkImgAdapter(mContext, true, imgurls);
            imgAdapter.setList(litUrls);
            holder.gridView.setAdapter(imgAdapter);
        } else {
            holder.gridView.setVisibility(View.GONE);
        }
        String content = work.getAmContent();
        if (!TextUtils.isEmpty(content)) {
            holder.middle_textView.setVisibility(View.VISIBLE);
        } else {
            holder.middle_textView.setVisibility(View.GONE);
        }
        // The text is set even when it is empty and hidden, which clears any value left from a
        // recycled row.
        holder.middle_textView.setText(content);

        ArrayList<Attachment> attachs = work.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            // Old attachment views are removed first, so a recycled row does not pile up entries
            // from earlier bind calls.
            holder.attachmentLayout.removeAllViews();
            for (int i = 0; i < attachs.size(); i++) {
                final String url = attachs.get(i).getAttachmURL();
                holder.attachmentLayoutView.setVisibility(View.VISIBLE);
                View convertView = LayoutInflater.from(mContext).inflate(R.layout.homework_attachment, null);
                TextView tv = (TextView) convertView.findViewById(R.id.item_work_attachment_name);
                tv.setText(attachs.get(i).getAttachmName());
                holder.attachmentLayout.addView(convertView);
                // Opening an attachment is delegated to whichever of the two base activity types
                // hosts the list.
                tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (mContext instanceof BaseActivity) {
                            ((BaseActivity) mContext).openAttachment(url);
                        }
                        if (mContext instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity) mContext).openAttachment(url);
                        }
                    }
                });
            }
        } else {
            holder.attachmentLayoutView.setVisibility(View.GONE);
        }
    }

    private void findViews(View view, ViewHolder holder) {
        holder.up_timeView = (TextView) view.findViewById(R.id.item_work_creattime);
        holder.up_textView = (TextView) view.findViewById(R.id.item_work_title_text);
        holder.up_helpView = (TextView) view.findViewById(R.id.item_work_help);
        holder.finishNumView = (TextView) view.findViewById(R.id.item_work_finishNum);
        holder.up_headView = (ImageView) view.findViewById(R.id.item_work_headimg);

        holder.middle_textView = (TextView) view.findViewById(R.id.item_work_text);
        holder.gridView = (GrideViewForScrollView) view.findViewById(R.id.item_work_grid);

        holder.nameTv = (TextView) view.findViewById(R.id.item_work_userName);
        holder.attachmentLayout = (ViewGroup) view.findViewById(R.id.item_work_attachment_ly2);
        holder.attachmentLayoutView = view.findViewById(R.id.item_work_attachment_ly);
        holder.finishtimeView = (TextView) view.findViewById(R.id.item_work_bottom_finishtime);

        holder.phototextlayout = view.findViewById(R.id.item_work_phototextlayout);
        holder.voicelayout = view.findViewById(R.id.item_work_voicelayout);
        holder.voice_text = (TextView) view.findViewById(R.id.item_work_voice_text);
        holder.voice_speaker = (ImageView) view.findViewById(R.id.item_work_voice);
        holder.voice_play = (ImageView) view.findViewById(R.id.item_work_play);

        holder.overtime_img = (TextView) view.findViewById(R.id.item_work_overtime_img);


    }

    private class ViewHolder {
        TextView up_timeView;
        TextView up_textView;
        TextView up_helpView;
        TextView finishNumView;
        ImageView up_headView;
        TextView nameTv;
        TextView finishtimeView;

        TextView middle_textView;

        GrideViewForScrollView gridView;

        View attachmentLayoutView;
        ViewGroup attachmentLayout;

        //图文
        View phototextlayout;
        //语音
        View voicelayout;
        TextView voice_text;
        ImageView voice_speaker;
        ImageView voice_play;

        //已过期
        TextView overtime_img;
    }

    private void initImageLoader(ImageView imageView, String url) {
    }

}
