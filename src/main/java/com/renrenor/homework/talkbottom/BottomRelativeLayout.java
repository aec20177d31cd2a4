/*
 * Runs a chat input bar that switches between a text-entry panel and a voice-recording panel. Once
 * the children are inflated, it looks them up by id and hooks its own click and focus handlers
 * onto the mode button and the text field. Tapping the mode button in text mode requests storage
 * and record-audio permissions. A grant hides the keyboard and shows the voice panel, while a
 * denial shows a dialog that opens settings or finishes the host. Tapping again restores the text
 * panel and focuses the field, whose focus handler raises the keyboard. The context is cast to
 * Activity, so the bar must be inflated with an Activity.
 */
package com.renrenor.homework.talkbottom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrenor.homework.R;
import com.renrenor.homework.recordutil.JobRecordButton;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * 聊天底部栏：在文字输入和录音按钮之间切换
 */
public class BottomRelativeLayout extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener {

    private Context context;
    private ImageView chatting_mode_btn;
    private EditText et_sendmessage;
    private JobRecordButton mBtnRcd;
    private Button sendButton;
    private Button quxiaoButton;
    private View messageView;
    private View voiceView;

    /**
     * True while the voice panel is showing; it is set only on a permission grant and cleared only
     * by the text-mode branch of onClick.
     */
    private boolean btn_vocie = false;

    public BottomRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Children exist only after inflation finishes, so looking them up here rather than in a
     * constructor keeps findViewById from returning null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        onCreate();
    }

    private void onCreate() {
        Init_View();
    }

    private void closeBoard(Context context) {
        // peekDecorView returns null when the window has no decor yet, in which case there is no
        // keyboard to hide.
        View v = ((Activity) context).getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏软键盘
        }
    }

    private void openBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than forcing it shown; it is reached
        // from onFocusChange when the field gains focus.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); //显示软键盘
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.voice_to_tvBt) {
            if (!btn_vocie) {
                final Activity mContext = (Activity) context;
                // The grant or denial arrives later in a callback, and the flag stays false until
                // a grant, so a second tap before then simply asks again.
                XXPermissions.with(mContext).constantRequest() //可设置被拒绝后继续申请，直到用户授权或者永久拒绝
                        .permission(Permission.Group.STORAGE).permission(Manifest.permission.RECORD_AUDIO).request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        closeBoard(context);
                        voiceView.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.GONE);
                        chatting_mode_btn.setBackgroundResource(R.drawable.chat_jianpan_button);
                        btn_vocie = true;
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle("授权管理");
                        dialog.setMessage("请先到手机设置中打开“录音”和“读写本机存储”权限。");
                        dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                XXPermissions.gotoPermissionSettings(mContext);
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Cancel ends the host activity with result code 0, the value of
                                // Activity.RESULT_CANCELED.
                                mContext.setResult(0);
                                mContext.finish();
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                voiceView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                // Moving focus to the field fires onFocusChange, which brings the keyboard back.
                et_sendmessage.requestFocus();
                btn_vocie = false;
                chatting_mode_btn.setBackgroundResource(R.drawable.chat_voice_button);
            }

        }
    }

    /**
     * Each id must exist among the inflated children; if the mode button or the text field is
     * missing, the setOnClickListener calls below fail with a NullPointerException.
     */
    private void Init_View() {
        et_sendmessage = (EditText) findViewById(R.id.et_message);
        chatting_mode_btn = (ImageView) findViewById(R.id.voice_to_tvBt);
        mBtnRcd = (JobRecordButton) findViewById(R.id.btn_rcd);
        sendButton = (Button) findViewById(R.id.send_Bt);

        messageView = findViewById(R.id.et_message_ly);
        voiceView = findViewById(R.id.voice_bt_ly);

        quxiaoButton = (Button) findViewById(R.id.quxiao_Bt);

        chatting_mode_btn.setOnClickListener(this);
        // Clicks on the field reach onClick, which acts only on the mode button's id, so they
        // change nothing there.
        et_sendmessage.setOnClickListener(this);
        et_sendmessage.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        int i = v.getId();
        // Only the message field registers this listener; the id check just confirms it.
        if (i == R.id.et_message) {

            if (hasFocus) {
                openBoard(context);
            } else {
                closeBoard(context);
            }

        }
    }

    public interface OnCorpusSelectedListener {

        void onCorpusSelected(FaceBean corpus);

        void onCorpusDeleted();
    }

}
