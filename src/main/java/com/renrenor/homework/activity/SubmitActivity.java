/*
 * Lets the user pick how many minutes a homework took on a seek bar with two scales, turns a dial
 * needle to match, and posts the value to the server. initView reads the starting minutes from the
 * intent and puts the bar on the matching scale. onProgressChanged turns each bar position into
 * finishtime using the shared temp, value and max fields. onStopTrackingTouch swaps scales when
 * the thumb is released at an end. onClick sends finishtime through sign when the title extra is
 * "更正", otherwise through submitWork, and on success returns RESULT_OK.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.CustomDialog;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.ToastUtil;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/*完成提交*/
@SuppressWarnings("deprecation")
public class SubmitActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
	private TextView avgtextView;
	private ImageView backView;
	private Button submitBt;
	private SeekBar seekBar;
	private TextView messageTv;
	/**
	 * Minutes per seek-bar step: 10 on the 0–60 scale, 15 on the 60–120 scale; temp, value and max
	 * are always changed together.
	 */
	private int temp=10;
	/**
	 * Base minutes added to the step count: 0 on the first scale, 60 on the second.
	 */
	private int value=0;
	/**
	 * Seek-bar maximum for the current scale: 6 on the first, 5 on the second.
	 */
	private int max=6;
	private int pro;
	//转到此页面已经拖拽的
	private int firstpro=0;
	private String title,time;
	//当次需要提交的
	private int finishtime;
	private int amUserId;
	private String childId;
	private CustomDialog customDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_submitwork);
		title=getIntent().getStringExtra("title");
		time=getIntent().getStringExtra("time");
		childId=getIntent().getStringExtra("childId");
		amUserId=getIntent().getIntExtra("amUserId",0);
		customDialog=new CustomDialog(this,new Handler());
		initView();
	}
	private void initView(){
		avgtextView=(TextView) findViewById(R.id.submitwork_text);
		seekBar=(SeekBar) findViewById(R.id.submit_seekbar);
		submitBt=(Button) findViewById(R.id.submit_sbBt);
		backView=(ImageView) findViewById(R.id.title_back);
		messageTv=(TextView) findViewById(R.id.submit_messageTv);
		//判断登录者的类型，分别显示不同的内容
		if(MyApplication.currentUserType.equals("parents")){
			messageTv.setText(R.string.submit_parent_text);
		}else{
			messageTv.setText(R.string.submit_student_text);
		}
		
		backView.setOnClickListener(this);
		submitBt.setOnClickListener(this);	
		// time must be empty or a numeric string; any other non-empty text makes Integer.valueOf
		// throw.
		finishtime=(!TextUtils.isEmpty(time))?(Integer.valueOf(time)):(0);
		if(finishtime>=0 && finishtime<=60){
			temp=10;value=0;max=6;
			// Example: 45 minutes gives 45/10 = 4, so the bar starts at step 4 (40 minutes),
			// because integer division drops the remainder.
			firstpro=(finishtime/10);
			seekBar.setMax(max);
			seekBar.setProgress(firstpro);
		}else if(finishtime>60 && finishtime<=120){
			temp=15;value=60;max=5;
			// Example: 75 minutes gives (75-60)/15 = 1, and progress is set one higher, to 2,
			// because step 1 of this scale stands for 60 minutes.
			firstpro=(finishtime-60)/15;
			seekBar.setMax(max);
			seekBar.setProgress(firstpro+1);
		}
		if(finishtime==0){
			showAnimation(0);//动画
		}else {
			// The dial shows the rounded-down step value, 40 for 45, while finishtime keeps 45
			// until the bar is moved.
			showAnimation(firstpro*temp+value);//动画
		}
		 
		// The listener is registered after the initial setProgress calls, so those calls don't
		// overwrite finishtime.
		seekBar.setOnSeekBarChangeListener(this);
	}
	private void showAnimation(int pogress){
		avgtextView.setText(pogress+"分钟");
		// The value is clamped to 120, so the needle turns at most 1.5 × 120 = 180 degrees around
		// the image's right edge at mid-height; fillAfter keeps it at the end angle.
		int i=(pogress>120)?(120):(pogress);
		ImageView imageview=(ImageView)findViewById(R.id.submitwork_upavg);
		RotateAnimation animation=new RotateAnimation(0, 1.5f*i, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setFillAfter(true);
		animation.setStartOffset(300);
		imageview.startAnimation(animation);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		pro=progress;		
		// On the 15-minute scale, progress 0 is the hand-off back to the first scale and falls to
		// the else branch: 0*15+60 = 60.
		if((temp==15||temp==30)&&(pro>0)){
			// 第二档的第一格对应60分钟，计算时减去一格
			int shownPro=progress-1;
			// Example: progress 3 gives (3-1)*15+60 = 90 minutes.
			finishtime=shownPro*temp+value;
			showAnimation(finishtime);
			 
		}else{
			finishtime=pro*temp+value;
			 
			showAnimation(finishtime);
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Releasing at step 6 of the first scale (60 minutes) switches to step 1 of the second
		// scale, which also means 60, so the shown time doesn't jump; setProgress calls
		// onProgressChanged again, which recomputes finishtime.
		if((pro==max)&&(max!=5)){
			if(temp==10){
				temp=15;
				value=60;
				max=5;
			}
			seekBar.setMax(max);
			seekBar.setProgress(1);
		}
		// Releasing at step 0 of the second scale goes back to step 6 of the first scale, which is
		// again 60 minutes.
		if(pro==0&&temp!=10){
			if(temp==15){
				temp=10;
				value=0;
				max=6;
			}
			seekBar.setMax(max);
			seekBar.setProgress(max);
		}
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.submit_sbBt:
			// Submitting zero minutes is refused with a toast.
			if(finishtime==0){
				ToastUtil.showLong(getApplication(), "完成时间不能为0");
			}else{//根据是否是更改模式判断走哪个接口
				// title comes from the intent extra and must be non-null here.
				if(title.equals("更正")){
					MobclickAgent.onEvent(this, "parent_subminttime");
					sign(amUserId, finishtime);
					Logger.d("test", "更正");
				}else{
					if(MyApplication.currentUserType.equals("parents")){
						MobclickAgent.onEvent(this, "parent_subminttime");
			         }else {
			        	 MobclickAgent.onEvent(this, "student_submittime");
					 }
					submitWork(amUserId, finishtime);	
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a progress dialog and posts the corrected time. On success it returns RESULT_OK and
	 * closes; on failure it dismisses the dialog and shows the server message. onRestart sends the
	 * same call again with the same arguments.
	 */
	private void sign(int amUserId,int takeTime){
		customDialog.showToastBgProgress();
		RequestHandle requestHandle = asyncHttpApi.sign(amUserId,takeTime, new MyJsonHttpResponseHandler(this) {
			
			@Override
			public void onSuccess(JSONObject response) {
				customDialog.dismiss();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(SubmitActivity.this,msg);
			}

			@Override
			protected void onRestart() {
				sign(amUserId, takeTime);
			}
		});
		// The handle is recorded in the handles list inherited from BaseActivity.
		handles.add(requestHandle);
	}
	
	/*提交时间*/
	private void submitWork(int jobId,int finished_time){
		// Works the same way as sign but calls submitJob; the amUserId field is passed as jobId.
		customDialog.showToastBgProgress();
		RequestHandle requestHandle = asyncHttpApi.submitJob(jobId, finished_time,
				new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						setResult(RESULT_OK);
						finish();
					}
					
					@Override
					protected void onFailure(String msg) {
						customDialog.dismiss();
						ToastUtil.show(SubmitActivity.this,msg);
					}

					@Override
					protected void onRestart() {
						submitWork(jobId, finished_time);
					}
				});
		handles.add(requestHandle);
	}
}
