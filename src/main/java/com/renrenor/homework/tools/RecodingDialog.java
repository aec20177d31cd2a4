/*
 * Wraps a fullscreen, untitled Dialog that shows either a volume image or a countdown text. Volume
 * levels and timer commands are posted as Message.what codes to two Handlers on the constructing
 * thread's Looper. showTimeCount(1) starts a MyCount once, and showNow then switches to the timer
 * view. showTimeCount(0) or dismissDialog cancels the count and clears the flag.
 */
package com.renrenor.homework.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.recordutil.MyCount;

/**
 * 此页面的dialog弹窗可以新增功能用handler添加新逻辑。<br> 
 * 
 * showAmin() showOut() showTime()控制显示状态<br>
 * 
 * showTimeCount 执行计时方法<br>
 * 
 * */
public class RecodingDialog {

	private ImageView mVolumeIv;

	private Dialog mRecordDialog;

	private Context context;

	private Handler mVolumeHandler, maxHandler;

	private MyCount mc;

	private TextView timeTextView;

	/**
	 * True while a MyCount is running; showNow uses it to pick which view to show.
	 */
	private boolean ismc = false;

	public RecodingDialog(Context context) {
		this.context = context;
		mVolumeHandler = new ShowVolumeHandler();
		maxHandler = new MaxHandler();
		if (mRecordDialog == null) {
			initDialog();
		}
	}

	private void initDialog() {
		mRecordDialog = new Dialog(context, R.style.recoding_style);

		WindowManager.LayoutParams wl = mRecordDialog.getWindow().getAttributes();

		// Android requires requestWindowFeature before setContentView.
		mRecordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRecordDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		wl.gravity = Gravity.CENTER;// 设置重力

		mRecordDialog.setContentView(R.layout.recording_dialog2);// 设置布局

		mVolumeIv = (ImageView) mRecordDialog.findViewById(R.id.record_playlayout);
		timeTextView = (TextView) mRecordDialog.findViewById(R.id.record_timepaly);
		// The timer text starts hidden and only showTime reveals it.
		timeTextView.setVisibility(View.GONE);
	}

	/**
	 * 显示录音动画，并按音量更新图片
	 * 
	 * **/
	public void showRecodingAmin(int message) {
		showAmin();
		mVolumeHandler.sendEmptyMessage(message);
	}

	public void showOut() {
		mVolumeIv.setVisibility(View.GONE);
		timeTextView.setVisibility(View.GONE);
	}

	public void showTime() {
		mVolumeIv.setVisibility(View.GONE);
		timeTextView.setVisibility(View.VISIBLE);
	}

	public void showAmin() {
		mVolumeIv.setVisibility(View.VISIBLE);
		timeTextView.setVisibility(View.GONE);
	}

	public void showNow() {
		if (ismc) {
			showTime();
		} else {
			showAmin();
		}
	}

	/**
	 * A dialog that is already showing is dismissed first, then shown again.
	 */
	public void showDialog() {
		if(mRecordDialog.isShowing()){
			mRecordDialog.dismiss();
		}
		if (mRecordDialog == null) {
			initDialog();
		}
		mRecordDialog.show();
	}

	/**
	 * Clearing mc and ismc lets a later showTimeCount(1) start a fresh count.
	 */
	public void dismissDialog() {
		if (mc != null) {
			mc.cancel();
			mc = null;
		}
		ismc = false;

		if (mRecordDialog != null){
			mRecordDialog.dismiss();
		}
	}

	/**
	 * Levels 1–5 map to frames 01–05, and 6 and 7 step back to 04 and 03, so the image rises and
	 * falls. Any other value leaves the current image unchanged.
	 */
	void setDialogImage(int volume) {
		if (volume == 1) {
			mVolumeIv.setImageResource(R.drawable.record_animate_01);
		} else if (volume == 2) {
			mVolumeIv.setImageResource(R.drawable.record_animate_02);
		} else if (volume == 3) {
			mVolumeIv.setImageResource(R.drawable.record_animate_03);
		} else if (volume == 4) {
			mVolumeIv.setImageResource(R.drawable.record_animate_04);
		} else if (volume == 5) {
			mVolumeIv.setImageResource(R.drawable.record_animate_05);
		} else if (volume == 6) { 
			mVolumeIv.setImageResource(R.drawable.record_animate_04);
		} else if (volume == 7) {
			mVolumeIv.setImageResource(R.drawable.record_animate_03);
		}
	}

	class ShowVolumeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			setDialogImage(msg.what);
		}

	}

	public void showTimeCount(int time) {
		maxHandler.sendEmptyMessage(time);
	}

	class MaxHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The flag stops repeated code 1 messages from restarting a running count.
				if(!ismc){
					ismc = true;
					// Started with 10 * 1000 and 1000 and the timer TextView. Message codes other
					// than 1 and 0 are ignored.
					mc = new MyCount(10 * 1000, 1000, timeTextView);
					mc.start();
				}
				break;
			case 0:
				dismissDialog();
				break;
			}
		}

	}
}
