/*
 * A press-and-hold record button. Pressing starts an MP3 recording into a new timestamped cache
 * file, and a repeating task reports the elapsed time and a random level to the touch listener
 * every 200 ms. Releasing either hands the file to the finished listener or deletes it. A move
 * whose y is less than mPositionY, or a cancelled gesture, marks the take for deletion. The
 * recorder reports its state through handler2, which forwards it to the handler listener; on the
 * negative codes it handles, handler2 cancels the take and sets errorCancel so the delayed release
 * step leaves the file alone.
 */
package com.renrenor.homework.recordutil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.ToastUtil;
import com.kubility.demo.MP3Recorder;

import java.io.File;
import java.util.Random;

public class JobRecordImage extends ImageView {
    /**
     * Two minutes, in milliseconds.
     */
    public static long MAX_TIME =  120 * 1000;
    /**
     * Shortest take in milliseconds that finishRecord keeps; anything shorter is deleted.
     */
    public static long MIN_INTERVAL_TIME =  2000;
    /**
     * Last random level from task, between 2 and 6 once the first tick has run; it is static, so
     * all instances share it.
     */
    static int index = 1;
    /**
     * 110000 ms, ten seconds before MAX_TIME.
     */
    public static long MAX_TIME_SENDMESSAGE = MAX_TIME - 10000;
    private MP3Recorder recorder;
    private String filePath;
    private Context context;
    /**
     * Set while the current gesture should discard its take; only the delayed release runnable
     * resets it.
     */
    private boolean mIsCancel = false;
    /**
     * Set when handler2 has already cancelled the take after a recorder error. The release
     * runnable then skips its own finish or cancel and clears this flag instead.
     */
    private  boolean errorCancel=false;
    private int mPositionY = 0;
    private OnFinishedRecordListener mFinishedListener;
    private long startTime;
    /**
     * Elapsed milliseconds last sampled by task. It is zeroed on press and after release, and
     * finishRecord reads it.
     */
    private long time;
    /**
     * True while recording; task reschedules itself only while this is set, so clearing it in
     * stopRecording ends the ticks.
     */
    private boolean bool = false;

    public JobRecordImage(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public JobRecordImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    public JobRecordImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.init();
    }
    /**
     * Shows the microphone-permission dialog. The positive button only dismisses it; the negative
     * one also fires the generic android.settings.SETTINGS action through the stored context.
     */
    private void noPre() {

        BanBenDialog.Builder builder = new BanBenDialog.Builder(this.context);

        builder.setTitle("录音权限被禁止");
        builder.setMessage("请在设置>应用管理>帮帮会中开启麦克风权限");
        builder.setR(R.drawable.tishi);
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent("android.settings.SETTINGS");
                context.startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * startRecording overwrites this on every press, so a value set here only matters to a finish
     * or cancel that runs before the next press.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener mFinishedListener) {
        this.mFinishedListener = mFinishedListener;
    }

    /**
     * handler2 is a field initializer, so it already exists when the constructors call this, and
     * the recorder can post status messages to it.
     */
    private void init() {
        this.recorder = new MP3Recorder();
        this.recorder.setHandle(this.handler2);
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        this.mPositionY = location[1];
    }

    OnRecordHandlerListener handlerListener;

    public void setHandlerListener(OnRecordHandlerListener handlerListener) {
        this.handlerListener = handlerListener;
    }

    public void setOnRecordTouchListener(OnRecordTouchListener listener) {
        this.listener = listener;
    }

    OnRecordTouchListener listener;
    /**
     * Codes 1 to 4 are forwarded unchanged. Each code from -1 to -7 sets errorCancel before
     * cancelRecord, so a pending release does not finish the deleted file, and then notifies the
     * listener.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("进入到 JobRecordImage 的 handleMessage 。 msg = " + msg);
            switch (msg.what) {
                case 1:
                    if (handlerListener != null) {
                        handlerListener.start();
                    }
                    break;
                case 2:
                    if (handlerListener != null) {
                        handlerListener.stop();
                    }
                    break;
                case 3:
                    if (handlerListener != null) {
                        handlerListener.pause();
                    }
                    break;
                case 4:
                    if (handlerListener != null) {
                        handlerListener.restore();
                    }
                    break;

                case -1:
                    errorCancel=true;
                  cancelRecord();
                    if (handlerListener != null) {
                        handlerListener.error();
                    }
                    break;
                case -2:
                    errorCancel=true;
                    cancelRecord();
                    if (handlerListener != null) {
                        handlerListener.error();
                    }
                    break;
                case -3:
                    errorCancel=true;
                    cancelRecord();
                    if (handlerListener != null) {
                        handlerListener.error();
                    }
                    noPre();
                    //没有麦克风权限
                    break;
                case -4:
                    errorCancel=true;
                    cancelRecord();
                    if (handlerListener != null) {
                        handlerListener.error();
                    }
                    break;
                case -5:
                    errorCancel=true;
                    cancelRecord();
                    if (handlerListener != null) {
                        handlerListener.error();
                    }
                    break;
                case -6:
                    errorCancel=true;
                    cancelRecord();
                    if (handlerListener != null) {
                        handlerListener.error();
                    }
                    break;
                case -7:
                    errorCancel=true;
                    cancelRecord();
                    System.out.println("____________________NO");
                    if (handlerListener != null) {
                        // -7 reports through noPre instead of error, and also shows the dialog.
                        handlerListener.noPre();
                    }
                    noPre();
                    break;
            }

        }
    };

    private Handler handler = new Handler();
    /**
     * The startTime offset is 250 ms ahead and the first run comes 1000 ms in, so the first
     * reported time is about 750 ms.
     */
    private Runnable task = new Runnable() {
        public void run() {
            if (bool) {
                handler.postDelayed(this, 200);
                time = System.currentTimeMillis() - startTime;
                Random r = new Random();
                // nextInt(5) gives 0 to 4, so the level lies between 2 and 6.
                index =r.nextInt(5)+2;
                if (listener != null) {
                    listener.updateTime(time,mIsCancel);
                    listener.updateAmin(index, time,mIsCancel);
                }
            }
        }
    };

    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("进入到 JobRecordImage 的 onTouchEvent 。onTouchEvent.getAction=" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false leaves the gesture unconsumed, so no move or up events follow
                // for it. setCanRecord(false) below keeps any further press out while isCanRecord
                // stays false.
                if ((recorder == null || !recorder.isCanRecord())) {
                    return false;
                }
                time = 0;
                recorder.setCanRecord(false);
                startRecording();
                if (listener != null) {
                    listener.touchDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares the view-relative touch y with the screen y stored in init. Moving back
                // past it clears the cancel mark again.
                if (event.getY() < mPositionY) {
                    mIsCancel = true;
                } else {
                    mIsCancel = false;
                }
                if (listener != null) {
                    listener.touchMove(mIsCancel);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Falls through to ACTION_UP with the take marked for discarding.
                mIsCancel = true;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.touchUp();
                }
                // Runs 200 ms after release. If handler2 handles an error in between, it has
                // already deleted the file and set errorCancel, so this only clears the flag.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(!errorCancel){
                            if (!mIsCancel) {
                                finishRecord("nomax");
                            } else {
                                cancelRecord();
                            }
                        }else{
                            errorCancel=false;
                        }

                        mIsCancel = false;
                        time = 0;
                    }
                }, 200);
                break;
        }
        return true;
    }
    /**
     * 完成录音，当手指抬起时
     */
    public void finishRecord(String typ) {
        // Stopping first ends the tick task, so time keeps its last sample. Example: for a press
        // held 1.5 s, the ticks run at 1000 to 1600 ms and the last one reads 1350 ms; that is
        // under 2000, so the file is deleted.
        stopRecording();
        if (time < MIN_INTERVAL_TIME) {
            ToastUtil.show(getContext(),"时间太短！");
            try {
                new File(filePath).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // With "max" nothing is reported. time / 1000 is long division, so 5999 ms reaches the
        // listener as 5.
        if(typ.equals("max")){

        }else{
            if (mFinishedListener != null) {
                mFinishedListener.onFinishedRecord(filePath, time / 1000);
            }
        }

    }

    /**
     * 取消录音并删除录音文件
     */
    private void cancelRecord() {
        // A null filePath makes the File constructor throw, and the catch swallows it.
        stopRecording();
        try {
            new File(filePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {

        bool = true;
        // Each press gets a new millisecond-stamped name, replacing any path given to setFilePath.
        filePath = MyApplication.cache_fileaudio + System.currentTimeMillis()  + ".mp3";
        recorder.saveMP3RecorderPath(filePath);
        recorder.start();
        // Because of this 250 ms offset, reported times run 250 ms behind the real elapsed time.
        startTime = System.currentTimeMillis() + 250L;
        // Until the first tick, time stays 0, so a release well under a second in counts as too
        // short.
        handler.postDelayed(task, 1000);
    }

    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.stopfinally();
        }

        bool = false;
    }

    /**
     * Gesture and tick callbacks. updateTime and updateAmin fire together on each tick with the
     * same time and cancel flag.
     */
    public interface OnRecordTouchListener {
        public void touchDown();

        public void touchMove(boolean mIsCancel);

        public void touchUp();

        public void updateTime(long time, boolean mIsCancel);

        public void updateAmin(int index, long time, boolean mIsCancel);
    }

    public interface OnFinishedRecordListener {
        /**
         * time is whole seconds, from the long division in finishRecord.
         */
        public void onFinishedRecord(String audioPath, float time);
    }

}
