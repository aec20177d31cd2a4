/*
 * A screen where the user holds a custom record button to dictate a voice assignment.
 * JobRecordImage reports press, slide, release and elapsed-time events to the touch listener.
 * Those events swap the button to an animated image, update the three prompt texts, and end
 * recording once 120 seconds are reached. A finished recording returns its audio path and
 * whole-number duration with RESULT_OK. On create it asks for storage and record-audio permission,
 * and a refusal opens a dialog that either sends the user to settings or closes the screen as
 * cancelled.
 */
package com.renrenor.homework.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.recordutil.JobRecordImage;
import com.renrenor.homework.recordutil.OnRecordHandlerListener;
import com.renrenor.homework.tools.ToastUtil;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * 创建作业-语音作业的录音界面
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener{
	private TextView 			timeText;
	private TextView 			toastText;
	private TextView 			topText;
	private TextView 			centerText;
	private JobRecordImage recordBtn;
	AnimationDrawable	animationDrawable;
	
	/**
	 * Set on every slide event by touchMove and read in touchUp, where it zeroes the counter
	 * before being cleared, so each new press starts out not cancelled.
	 */
	private boolean 		mIsCancel;//是否取消了语音作业
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_createjob_record);
		MediaRecorder keong = new MediaRecorder();
		keong.release();
		keong = null;
		findViewById(R.id.title_back).setOnClickListener(this);
		String subject = getIntent().getStringExtra("subject");
		((TextView)findViewById(R.id.title_text)).setText(subject);
		TextView rightText = (TextView) findViewById(R.id.title_right_text);
		rightText.setText("取消");
		rightText.setOnClickListener(this);
		timeText = (TextView) findViewById(R.id.createjob_record_time);
		toastText = (TextView) findViewById(R.id.createjob_record_toast);
		topText = (TextView) findViewById(R.id.createjob_top_tv);
		centerText = (TextView) findViewById(R.id.createjob_center_tv);
		toastText.setText("长按说话");
		topText.setText("按住输入语音作业");
		centerText.setText("说完自动输出作业内容");
		
		recordBtn = (JobRecordImage) findViewById(R.id.createjob_record_img);
		// handlerListener is a field initializer, so it already exists when onCreate runs and is
		// never passed in as null.
		recordBtn.setHandlerListener(handlerListener);
		recordBtn.setOnRecordTouchListener(new JobRecordImage.OnRecordTouchListener(){

			@Override
			public void touchDown() {
				System.out.println(getCallingActivity().getClassName()+" touchDown");
				recordBtn.setImageResource(R.drawable.createjob_voice_animlist);
				// animationDrawable is only assigned here, yet touchUp, noPre and error all call
				// stop on it, so those callbacks rely on a press having happened first.
				animationDrawable = (AnimationDrawable) recordBtn.getDrawable();
				animationDrawable.start();
				toastText.setText("上滑取消录音");
				topText.setText("松开完成录音");
				centerText.setText("按住按钮说话，说完再松开");
			}

			@Override
			public void touchUp() {
				System.out.println(getCallingActivity().getClassName()+" touchUp");
				animationDrawable.stop();
				recordBtn.setImageResource(R.drawable.createjob_record_nor);
				toastText.setText("长按说话");
				topText.setText("按住输入语音作业");
				centerText.setText("说完自动输出作业内容");
				// A release in the cancel zone resets the counter by calling updateTime with 0 and
				// true, which shows 0″ and skips the limit check.
				if(mIsCancel)updateTime(0, mIsCancel);
				mIsCancel = false;
			}

			@Override
			public void touchMove(boolean yes) {
				System.out.println(getCallingActivity().getClassName()+" touchMove");
				// Remembers the latest slide state so touchUp knows whether the finger was lifted
				// in the cancel position.
				mIsCancel = yes;
				if(yes){
					toastText.setText("抬手取消录音");
				}else{
					toastText.setText("上滑取消录音");
				}
			}

			@Override
			public void updateTime(long time, boolean yes) {
				System.out.println(getCallingActivity().getClassName()+" updateTime");
				if(yes){
					timeText.setText("0″");
				}else{
					// time is in milliseconds and integer division truncates, so 65300 shows as
					// "65″".
					timeText.setText(time/1000+"″");
				}
				// 120000 ms is a two-minute cap; reaching it makes the button finish the recording
				// itself and tells the user the maximum length was hit.
				if (time >= 120000L) {
					recordBtn.finishRecord("max");
					ToastUtil.show(getApplicationContext(),
							"已达到最大录音时间");
				}
			}

			@Override
			public void updateAmin(int i, long time, boolean oolean) {
			}
			
		});
		recordBtn.setOnFinishedRecordListener(new JobRecordImage.OnFinishedRecordListener() {
			@Override
			public void onFinishedRecord(String audioPath, float time) {
				Intent intent = new Intent();
				intent.putExtra("path", audioPath);
				// The duration is truncated to an int, so 12.8 is returned as 12.
				intent.putExtra("time", (int)time);
				// The caller reads the "path" and "time" extras, and closing right away means one
				// screen yields at most one recording.
				setResult(RESULT_OK, intent);
				finish();
				
			}
		});
		
		// No action is needed on a grant, so hasPermission is empty; only noPermission changes the
		// flow.
		XXPermissions.with(this).constantRequest().permission(Permission.Group.STORAGE).permission(Permission.RECORD_AUDIO).request(new OnPermission() {
            
            @Override
            public void noPermission(List<String> denied, boolean quick) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);  
                builder.setTitle("授权管理");  
                builder.setMessage("请先到手机设置中打开“录音”权限。");  
                builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system permission settings and leaves this screen open so
						// recording can be retried on return.
						XXPermissions.gotoPermissionSettings(RecordActivity.this);
						dialog.dismiss();
					}
					
				});
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                    dialog.cancel();  
                    // Declining permission ends the screen as cancelled, the same outcome as the
                    // title bar buttons.
                    setResult(RESULT_CANCELED);
					finish();
                    }  
                });  
                builder.show();
            }
            
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
            }
        });
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish path, including results and cancels, leaves with no enter animation and the
		// pop_out exit animation.
		overridePendingTransition(0, R.anim.pop_out);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
		case R.id.title_right_text:
			// The back arrow and the right-hand "取消" text both return RESULT_CANCELED with no
			// data.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	/**
	 * Only noPre and error react, and each puts the screen back to its idle look: normal image,
	 * idle prompts and a 0″ counter.
	 */
	OnRecordHandlerListener handlerListener = new OnRecordHandlerListener() {
		
		@Override
		public void stop() {
		}
		
		@Override
		public void start() {
		}

		@Override
		public void restore() {
		}

		@Override
		public void pause() {
		}

		@Override
		public void noPre() {
			animationDrawable.stop();
			recordBtn.setImageResource(R.drawable.createjob_record_nor);
			toastText.setText("长按说话");
			topText.setText("按住输入语音作业");
			centerText.setText("说完自动输出作业内容");
			timeText.setText("0″");
		}

		@Override
		public void fileError() {
		}

		@Override
		public void error() {
			animationDrawable.stop();
			recordBtn.setImageResource(R.drawable.createjob_record_nor);
			toastText.setText("长按说话");
			topText.setText("按住输入语音作业");
			centerText.setText("说完自动输出作业内容");
			timeText.setText("0″");
		}
	};
	
}
