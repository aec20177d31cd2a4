/*
 * A tap-to-toggle MP3 recording screen for reading aloud. The first tap on the button starts a
 * recording to a timestamp-named file and runs a 200 ms polling task. That task updates the
 * seconds shown and forces a finish at 120 seconds. A second tap finishes after a 200 ms delay.
 * finishRecord stops the recorder and deletes any take shorter than two seconds; a longer take
 * returns its path and whole seconds with RESULT_OK. The bool flag marks an active recording and
 * is read by the poller, the click handler and onDestroy.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.tools.ToastUtil;
import com.kubility.demo.MP3Recorder;

import java.io.File;
import java.util.Random;

public class RecordActivity2 extends BaseActivity implements View.OnClickListener {
	public static long MAX_TIME = 120 * 1000;//语音作业的最大录音时间
	/**
	 * Works out to 110000 ms, ten seconds before the 120000 ms limit.
	 */
	public static long MAX_TIME_SENDMESSAGE = MAX_TIME - 10 * 1000;// 距结束录音多少秒时,开始提示说话
	public static long MIN_INTERVAL_TIME = 2 * 1000;// 录音最短时间
	/**
	 * The poller overwrites this on each tick with a random value from 2 to 6, since nextInt(5)
	 * yields 0 to 4.
	 */
	static int index = 1;//录音时的音量效果中的条数
	private MP3Recorder recorder;
	private String filePath;
	private TextView timeText;
	private TextView toastText;
	private TextView topText;
	private TextView centerText;
	private long startTime;
	private long time;// 录音的时间
	private ImageView recordBtn;
	/**
	 * True only between startRecording and stopRecording; it gates the poller, the deferred stop
	 * and onDestroy.
	 */
	private boolean bool = false;
	AnimationDrawable animationDrawable;

	private Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -7:
				System.out.println("____________________NO");
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_record);
		recorder = new MP3Recorder();
		// Messages from the recorder arrive in handler2, which only logs what == -7 and ignores
		// the rest.
		recorder.setHandle(handler2);
		findViewById(R.id.title_back).setOnClickListener(this);
		String subject = getIntent().getStringExtra("subject");
		((TextView) findViewById(R.id.title_text)).setText(subject);
		TextView rightText = (TextView) findViewById(R.id.title_right_text);
		rightText.setText("取消");
		rightText.setOnClickListener(this);
		timeText = (TextView) findViewById(R.id.createjob_record_time);
		toastText = (TextView) findViewById(R.id.createjob_record_toast);
		topText = (TextView) findViewById(R.id.createjob_top_tv);
		centerText = (TextView) findViewById(R.id.createjob_center_tv);
		toastText.setText("单击开始朗读");
		topText.setText("按住输入语音作业");
		centerText.setText("说完自动输出作业内容");
		recordBtn = (ImageView) findViewById(R.id.createjob_record_img);
		recordBtn.setOnClickListener(this);
	}

	private Handler handler = new Handler();
	private Runnable task = new Runnable() {
		public void run() {
			// The task reposts itself before doing its work, so clearing bool makes the next tick
			// return without scheduling again, which ends the loop.
			if (bool) {
				handler.postDelayed(this, 200);
				// startTime is 250 ms ahead of the real start, so 5000 ms of wall time reads as
				// 4750 and shows "4″".
				time = System.currentTimeMillis() - startTime;
				index = new Random().nextInt(5) + 2;
				timeText.setText(time / 1000 + "″");
				if (time >= 120000L) {
					finishRecord("max");
					ToastUtil.show(getApplicationContext(), "已达到最大录音时间");
				}
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.pop_out);
	}

	@Override
	protected void onDestroy() {
		if (bool) {
			stopRecording();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
		case R.id.title_right_text:
			setResult(RESULT_CANCELED);
			finish();
			break;

		case R.id.createjob_record_img:
			if (!bool) {
				if (recorder != null) {
					// A recording starts only when the recorder reports it can record, and that
					// flag is set false just before starting.
					if (recorder.isCanRecord()) {
						time = 0;
						recorder.setCanRecord(false);
						startRecording();
					}
				}
			} else {
				// The re-check of bool stops a second finish if the limit check or onDestroy
				// already stopped this recording within the 200 ms wait.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!bool) {
							return;
						}
						finishRecord("nomax");
						time = 0;
					}
				}, 200);
			}
			break;
		}
	}

	private void startRecording() {
		bool = true;
		filePath = MyApplication.cache_fileaudio + System.currentTimeMillis()
				+ ".mp3";
		recorder.saveMP3RecorderPath(filePath);
		recorder.start();
		startTime = System.currentTimeMillis() + 250;
		// The first tick comes 1 s after starting and then every 200 ms, so time stays 0 during
		// the first second.
		handler.postDelayed(task, 1000);
		recordBtn.setImageResource(R.drawable.langdu_play_animlist);
		animationDrawable = (AnimationDrawable) recordBtn.getDrawable();
		animationDrawable.start();
		toastText.setText("单击结束朗读");
	}

	private void stopRecording() {
		if (recorder != null) {
			recorder.stop();
			recorder.stopfinally();
		}
		bool = false;
		animationDrawable.stop();
		recordBtn.setImageResource(R.drawable.createjob_record_nor);
		toastText.setText("单击开始朗读");
	}

	public void finishRecord(String fromNo) {
		stopRecording();
		// time comes from the last poll, so a stop 2 s after the tap can still read below 2000 and
		// be discarded. The file is then deleted and the screen stays open.
		if (time < MIN_INTERVAL_TIME) {
			ToastUtil.show(this, "时间太短！");
			try {
				new File(filePath).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("path", filePath);
			// Whole seconds are truncated, so 65800 ms is returned as 65.
			intent.putExtra("time", (int) (time / 1000));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
