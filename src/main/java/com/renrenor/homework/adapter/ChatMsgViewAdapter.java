/*
 * Renders chat messages as list rows in two layouts, incoming on the left and outgoing on the
 * right, filling each row from a ChatBean in the inherited mList. getView shows text as HTML with
 * tappable links, voice as a bar whose width grows with the audio length, and pictures through
 * ImageLoader, and marks send state with a spinner or a failure tip. A failed message opens a
 * bottom popup that initopup builds and showpup then displays. The popup offers a resend through
 * the hosting ChatListActivity, or a delete from ChatDB and the list; initopup has to run first
 * because it creates the window that showpup reads. A voice tap plays a local file or a cached
 * download, or fetches the audio first and plays it once the download succeeds.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.BaseActivity;
import com.renrenor.homework.activity.BaseFragmentActivity;
import com.renrenor.homework.activity.ChatListActivity;
import com.renrenor.homework.activity.ProImagePagerActivity;
import com.renrenor.homework.activity.UserInformActivity;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.renrenor.homework.tools.VoicePlayUtil.VOICEPAGE;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;

public class ChatMsgViewAdapter extends ChatBaseListAdapter {
    private LayoutInflater mInflater;
    private ChatDB db;
    private Context context;
    /**
     * Built again on every initopup call and null until the first call, so showpup is only safe
     * after initopup.
     */
    private PopupWindow mbottomPopupWindow;
    /**
     * Screen width minus 190/360 of it; it scales how much a voice bar grows per second of audio.
     */
    private int width;
    private int winWidth;
    /**
     * Looked up on the first copy and reused after that.
     */
    private ClipboardManager mClipboard = null;

    public ChatMsgViewAdapter(Activity context) {
        super(context);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Used only by the popup's delete action.
        db = new ChatDB(context);
        DisplayMetrics dm = new DisplayMetrics();
        @SuppressWarnings("deprecation")
        WindowManager windowManager = context.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        winWidth = dm.widthPixels;
        // For example, winWidth 720 gives 720 - 720*190/360 = 720 - 380 = 340.
        width = winWidth - (winWidth * 190) / 360;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for incoming and 1 for anything else, so the recycler never hands a left
        // layout to a right row; the values must stay below ITEMCOUNT.
        return mList.get(position).getIsComMsg() == IMsgViewType.IMVT_COM_MSG ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return ITEMCOUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatBean entity = mList.get(position);
        final int isComMsg = entity.getIsComMsg();
        if (convertView == null) {
            // The direction picks the layout only when a view is first inflated; recycled views
            // rely on getItemViewType to keep left and right rows apart.
            if (isComMsg == IMsgViewType.IMVT_COM_MSG) {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            } else {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
            }
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.voiceLy = (RelativeLayout) convertView.findViewById(R.id.voice_ly);
            viewHolder.voiceIv = (ImageView) convertView.findViewById(R.id.voice_iv);
            viewHolder.voiceL = (TextView) convertView.findViewById(R.id.voice_lth);
            viewHolder.isComMsg = isComMsg;
            viewHolder.pro = (ProgressBar) convertView.findViewById(R.id.item_help_chat_voice_pg);
            viewHolder.tip = (ImageView) convertView.findViewById(R.id.item_help_chat_voice_tip);
            viewHolder.picLy = convertView.findViewById(R.id.ly_pic);
            viewHolder.picIv = (ImageView) convertView.findViewById(R.id.iv_pic);
            convertView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // A showTime of 0 means the row has no timestamp header.
        if (entity.getShowTime() != 0) {
            viewHolder.tvSendTime.setVisibility(View.VISIBLE);
            viewHolder.tvSendTime.setText(DateTool.formatChat(DateTool.timeLong2Date3(entity.getShowTime()), true));
        } else {
            viewHolder.tvSendTime.setVisibility(View.GONE);
        }

        // Incoming rows show the sender's avatar. Outgoing rows prefer the stored login icon and
        // fall back to the message's own URL when no login info exists.
        if (isComMsg == IMsgViewType.IMVT_COM_MSG) {
            ImageLoader.getInstance().displayImage(entity.getSenderUrl(), viewHolder.icon,
                    getOptions(R.drawable.icon_person_small), null);
        } else {
            LoginInfo loginInfo = LoginSp.getInstance(context).getLoginInfo();
            if (loginInfo != null) {
                ImageLoader.getInstance().displayImage(loginInfo.getUserIcon(), viewHolder.icon,
                        getOptions(R.drawable.icon_person_small), null);
            } else {
                ImageLoader.getInstance().displayImage(entity.getMyUrl(), viewHolder.icon,
                        getOptions(R.drawable.icon_person_small), null);
            }
        }

        viewHolder.icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only incoming avatars react. A messageType above 5 passes "goChat" to the
                // profile screen; 5 and below pass "goBackChat".
                if (isComMsg == IMsgViewType.IMVT_COM_MSG) {
                    Intent intent = new Intent(context, UserInformActivity.class);
                    if (entity.getMessageType() > 5) {
                        intent.putExtra("code", "goChat");
                    } else {
                        intent.putExtra("code", "goBackChat");
                    }
                    intent.putExtra("finish", "no");
                    ContactsBean contactsBean = new ContactsBean();
                    contactsBean.setUserIcon(entity.getSenderUrl());
                    // The user id joins class and sender, e.g. class 12 and sender 34 give
                    // "12_34".
                    contactsBean.setUserId(entity.getClassId() + "_" + entity.getSenderId());
                    contactsBean.setUsername(entity.getSenderName());
                    contactsBean.setClassId(entity.getClassId());
                    contactsBean.setType(entity.getSenderType());
                    intent.putExtra("contactsBean", contactsBean);
                    context.startActivity(intent);
                }
            }
        });

        // The tip is the failure marker; tapping it opens the resend/delete popup.
        viewHolder.tip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initopup(entity, viewHolder.pro, viewHolder.tip);
                showpup(entity);
            }
        });

        // Type-5 messages hide the sender name. The same type also selects the one-to-one paths
        // for resend and delete below.
        if (entity.getMessageType() == 5) {
            viewHolder.tvUserName.setVisibility(View.GONE);
        } else {
            viewHolder.tvUserName.setVisibility(View.VISIBLE);
            viewHolder.tvUserName.setText(entity.getSenderName());
        }

        // Content type 1 is text, 2 is voice and any other value is shown as a picture. Each
        // branch sets all three areas because a recycled row may still show another type.
        if (entity.getContentType() == 1) {
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.voiceLy.setVisibility(View.GONE);
            viewHolder.picLy.setVisibility(View.GONE);
            // Content is parsed as HTML, and LinkMovementMethod makes its links clickable.
            viewHolder.tvContent.setText(Html.fromHtml(entity.getContent()), BufferType.SPANNABLE);
            viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (entity.getContentType() == 2) {
            viewHolder.picLy.setVisibility(View.GONE);
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.voiceLy.setVisibility(View.VISIBLE);
            // Base width 80/360 of the screen plus a per-second step, with integer division. With
            // winWidth 720, width 340 and 10 s: 160 + (340/120 = 2)*10 = 180 px.
            int a = (winWidth * 80) / 360 + (width / 120) * entity.getAudioLength();
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) viewHolder.voiceLy.getLayoutParams();
            p.width = a;
            viewHolder.voiceLy.setLayoutParams(p);
            viewHolder.voiceL.setText(entity.getAudioLength() + "″");
            viewHolder.voiceLy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the row index at bind time; it goes to the player together with
                    // the row's direction.
                    playVoice(viewHolder, entity.getContent(), position, isComMsg);
                }
            });
        } else {
            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.voiceLy.setVisibility(View.GONE);
            viewHolder.picLy.setVisibility(View.VISIBLE);
            if (entity.getContent().startsWith("http://")) {
                ImageLoader.getInstance().displayImage(entity.getContent(), viewHolder.picIv,
                        getOptions(R.drawable.cach_one), null);
            } else {
                ImageLoader.getInstance().displayImage("file://" + entity.getContent(), viewHolder.picIv,
                        getOptions(R.drawable.cach_one), null);
            }
        }

        // A sendType of -1 (failed) shows the tip and 1 (sending) shows the spinner; any other
        // value hides both.
        if (entity.getSendType() == -1) {
            viewHolder.pro.setVisibility(View.GONE);
            viewHolder.tip.setVisibility(View.VISIBLE);
        } else if (entity.getSendType() == 1) {
            viewHolder.pro.setVisibility(View.VISIBLE);
            viewHolder.tip.setVisibility(View.GONE);
        } else {
            viewHolder.pro.setVisibility(View.GONE);
            viewHolder.tip.setVisibility(View.GONE);
        }

        viewHolder.picIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the content of every picture message (type 3) in list order. currentNum
                // ends at the last entry equal to this row's content, and stays 0 if there is no
                // match.
                ArrayList<String> stringList = new ArrayList<String>();
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i).getContentType() == 3) {
                        stringList.add(mList.get(i).getContent());
                    }
                }
                if (stringList.size() > 0) {
                    int currentNum = 0;
                    for (int j = 0; j < stringList.size(); j++) {
                        if (stringList.get(j).equals(entity.getContent())) {
                            currentNum = j;
                        }
                    }
                    Intent intent = new Intent(mContext, ProImagePagerActivity.class);
                    intent.putExtra("imagelist", stringList);
                    intent.putExtra("currentNum", currentNum);
                    intent.putExtra("code", "isshow");
                    mContext.startActivity(intent);
                }
            }
        });

        viewHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A failed message opens the popup; otherwise the raw content is copied. Returning
                // false leaves the long press unconsumed.
                if (entity.getSendType() == -1) {
                    initopup(entity, viewHolder.pro, viewHolder.tip);
                    showpup(entity);
                } else {
                    if (mClipboard == null) {
                        mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    // ClipData exists only from Honeycomb onward; below that nothing is copied and
                    // no toast appears.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ClipData clip = ClipData.newPlainText("simple text", entity.getContent());
                        mClipboard.setPrimaryClip(clip);
                        ToastUtil.show(mContext, "已复制到剪切板");
                    }
                }
                return false;
            }
        });

        // Picture and voice long presses act only on failed messages.
        viewHolder.picLy.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (entity.getSendType() == -1) {
                    initopup(entity, viewHolder.pro, viewHolder.tip);
                    showpup(entity);
                }
                return false;
            }
        });
        viewHolder.voiceLy.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (entity.getSendType() == -1) {
                    initopup(entity, viewHolder.pro, viewHolder.tip);
                    showpup(entity);
                }
                return false;
            }
        });
        return convertView;
    }

    /**
     * Toggles the popup, but only for failed messages. It anchors to title_back, so the hosting
     * activity's layout must contain that view.
     */
    private void showpup(ChatBean entity) {
        if (entity.getSendType() == -1) {
            if (mbottomPopupWindow.isShowing()) {
                mbottomPopupWindow.dismiss();
            } else {
                mbottomPopupWindow.setFocusable(true);
                mbottomPopupWindow.showAtLocation((View) ((Activity) context).findViewById(R.id.title_back), Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * Hides the soft keyboard first, then builds a full-screen popup and relabels its two buttons
     * as resend and delete. The listeners keep this row's bean, spinner and tip. The
     * BitmapDrawable background together with setOutsideTouchable lets touches outside dismiss the
     * window.
     */
    private void initopup(final ChatBean chatBean, final ProgressBar pro, final ImageView tip) {
        View view = ((Activity) context).getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        LayoutInflater layoutInflater = (LayoutInflater) ((Activity) context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popuView = layoutInflater.inflate(R.layout.createjob_popup_window, null);
        mbottomPopupWindow = new PopupWindow(popuView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mbottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);
        mbottomPopupWindow.setOutsideTouchable(true);
        mbottomPopupWindow.setTouchable(true);

        Button camera = (Button) popuView.findViewById(R.id.btn_pop_camera);// 重新发送
        camera.setText("重新发送");
        Button photo = (Button) popuView.findViewById(R.id.btn_pop_gallery);// 删除
        photo.setText("删除");
        View job_pop_ly = popuView.findViewById(R.id.job_pop_ly);
        // Tapping the popup's backdrop area dismisses it.
        job_pop_ly.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mbottomPopupWindow.dismiss();
            }
        });

        Button cancel = (Button) popuView.findViewById(R.id.btn_pop_cancle);// 取消

        // Resend shows the spinner at once. Text, or content that is already an http URL, is sent
        // again directly: type 5 through sendOneMessage, other types through sendGroupMessage, and
        // for a URL the text argument is ByteUtil.getVoiceName of it. A local voice or picture is
        // uploaded first together with its message type.
        camera.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mbottomPopupWindow.dismiss();
                pro.setVisibility(View.VISIBLE);
                tip.setVisibility(View.GONE);
                if (chatBean.getContentType() == 1 || chatBean.getContent().startsWith("http://")) {
                    if (chatBean.getMessageType() == 5) {
                        ((ChatListActivity) context).sendOneMessage(chatBean, chatBean.getContentType() == 1 ? chatBean.getContent() : ByteUtil.getVoiceName(chatBean.getContent()),
                                chatBean.getContent());
                    } else {
                        ((ChatListActivity) context).sendGroupMessage(chatBean, chatBean.getContentType() == 1 ? chatBean.getContent() : ByteUtil.getVoiceName(chatBean.getContent()),
                                chatBean.getContent());
                    }
                } else {
                    if (chatBean.getContentType() == 2) {
                        ((ChatListActivity) context).uploadVoice(chatBean.getContent(), chatBean, chatBean.getMessageType());
                    } else if (chatBean.getContentType() == 3) {
                        ((ChatListActivity) context).uploadImage(chatBean.getContent(), chatBean, chatBean.getMessageType());
                    }
                }
            }
        });

        // Deletes the stored row keyed by my id, sender id, sendType and time; non-type-5 messages
        // also match message type and class id. It then removes the bean from mList and refreshes
        // before dismissing.
        photo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (chatBean.getMessageType() == 5) {
                    db.deleteDanOneSendTypeChatData(chatBean.getMyId(), chatBean.getSenderId(), chatBean.getSendType(),
                            chatBean.getTime());
                } else {
                    db.deleteQunOneSendTypeChatData(chatBean.getMyId(), chatBean.getSenderId(), chatBean.getSendType(),
                            chatBean.getTime(), chatBean.getMessageType(), chatBean.getClassId());
                }
                mList.remove(chatBean);
                notifyDataSetChanged();
                mbottomPopupWindow.dismiss();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mbottomPopupWindow.dismiss();
            }
        });
    }

    /**
     * Three cases. A local path is played if the file exists, otherwise a toast appears. A URL
     * whose cached file (getVoiceName) exists plays that file. Any other URL is downloaded first.
     * Playback exceptions are printed and not rethrown.
     */
    private void playVoice(ViewHolder h, String audioName, int poi, int isComMsg) {
        if (!audioName.startsWith("http://")) {
            if (ByteUtil.checkFile(new File(audioName))) {
                try {
                    if (isComMsg == IMsgViewType.IMVT_COM_MSG) {
                        VoicePlayUtil.playVoicelocal(audioName, h.voiceIv, true, poi, VOICEPAGE.CHATLEFT);
                    } else {
                        VoicePlayUtil.playVoicelocal(audioName, h.voiceIv, true, poi, VOICEPAGE.CHATRIGHT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.show(context, "录音文件不存在");
            }
        } else {
            if (ByteUtil.checkFile(ByteUtil.getVoiceName(audioName))) {
                try {
                    if (isComMsg == IMsgViewType.IMVT_COM_MSG) {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(audioName), h.voiceIv, true, poi, VOICEPAGE.CHATLEFT);
                    } else {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(audioName), h.voiceIv, true, poi, VOICEPAGE.CHATRIGHT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                downloadVoice(h, audioName, ByteUtil.getVoiceName(audioName), poi, isComMsg);
            }
        }
    }

    /**
     * Shows the row spinner while the download runs. On success the bytes are written to path and
     * played, with the direction choosing the left or right animation; on failure the spinner is
     * hidden and a toast goes to the application context.
     */
    private void downloadVoice(final ViewHolder viewHolder, String url, final String path, final int position,
                               final int isComMsg) {
        System.out.println("$$$$$$$$$$$$$$$" + url);
        viewHolder.pro.setVisibility(View.VISIBLE);
        RequestHandle req = AsyncHttpApi.getInstance(mContext).download(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                viewHolder.pro.setVisibility(View.GONE);
                ByteUtil.getFile(binaryData, path);
                try {
                    if (isComMsg == IMsgViewType.IMVT_COM_MSG) {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(path), viewHolder.voiceIv, true, position, VOICEPAGE.CHATLEFT);
                    } else {
                        VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(path), viewHolder.voiceIv, true, position, VOICEPAGE.CHATRIGHT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                viewHolder.pro.setVisibility(View.GONE);
                ToastUtil.show(mContext.getApplication(), "下载语音失败");
            }
        });
        // The request handle joins the host activity's handles list only when the host is a
        // BaseActivity or a BaseFragmentActivity; otherwise it is not recorded.
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).handles.add(req);
        }
        if (mContext instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mContext).handles.add(req);
        }
    }

    /**
     * Caches a row's child views in its tag, so findViewById runs once per inflated view instead
     * of on every bind.
     */
    static class ViewHolder {
        private TextView tvSendTime;
        private TextView tvUserName;
        private ImageView icon;
        private TextView tvContent;
        private RelativeLayout voiceLy;
        private ImageView voiceIv;
        private TextView voiceL;
        private int isComMsg = 0;

        private ProgressBar pro;
        private ImageView tip;
        private View picLy;
        private ImageView picIv;
    }

    /**
     * 0 marks an incoming message and 1 an outgoing one; getItemViewType relies on the incoming
     * value.
     */
    public static interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    /**
     * Must equal the number of distinct values getItemViewType can return.
     */
    private static final int ITEMCOUNT = 2;// 消息类型的数量
}
