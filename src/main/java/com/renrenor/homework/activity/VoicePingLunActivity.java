/*
 * Shows the comment list for one item, identified by the "topId" extra, and lets the user post new
 * comments or replies to other people's comments. onCreate reads the extras, builds the views,
 * binds the adapter through initPingLunData, then calls getDataList, whose success path swaps in
 * the parsed list via parsejson. The input box has two modes: comment mode (replyType 0) and reply
 * mode (replyType 1 with rePlyId), set by setPingLunEditHint, setEditHint and onGlobalLayout. The
 * send button calls sendMessage or sendReplyMessage by mode; on success each resets to comment
 * mode and reloads the list.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.VoicePingLunAdapter;
import com.renrenor.homework.adapter.VoicePingLunAdapter.DeletePingLun;
import com.renrenor.homework.bean.ProblemRequstBean;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.Logger;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * 评论界面
 */
public class VoicePingLunActivity extends BaseActivity implements OnClickListener, OnGlobalLayoutListener,
		OnTouchListener, OnItemClickListener,DeletePingLun {
	private TextView titleView;
	private EditText et_sendmessage;
	private Button sendButton;
	private ImageView backView;
	private PullToRefreshListView mListView;
	private InputMethodManager imm;
	private String toUserId;
	/**
	 * 0 sends a plain comment through sendMessage and 1 sends a reply to rePlyId through
	 * sendReplyMessage; onClick chooses by this value.
	 */
	private int replyType;
	private int rePlyId;
	/**
	 * Time the editor was last prepared; onGlobalLayout ignores keyboard-hidden layouts within 500
	 * ms of it.
	 */
	private long time;
	private boolean updataTime = false;
	/**
	 * Makes the "没有啦" toast appear once per pull-down cycle; it is set to true again on pull-down
	 * and false after the toast.
	 */
	private boolean isToast = true;
	private int pageNum = 1;
	/**
	 * Guards against overlapping load-more requests: it is set before getDataList in
	 * onLastItemVisible and cleared only by xonLoad.
	 */
	private boolean isglaod = false;
	private View refreshfailureLy;
	private View noLy;
	/** 标识 是否加载更多 */
	private boolean hasmore;
	private View progressLy;
	private VoicePingLunAdapter mAdapter;
	/**
	 * Replaced wholesale by parsejson on every successful load, not appended to.
	 */
	private ArrayList<ProblemRequstBodyBean> list = new ArrayList<ProblemRequstBodyBean>();
	private ProblemRequstBodyBean bean;
	private View activityRootView;
	private DBHelper db;
	private TextView rightTv;
	/**标识回复*/
	private boolean isReply = false;
	private int type;

	/**
	 * Id of the item whose comments are fetched and posted; it defaults to 0 when the extra is
	 * absent.
	 */
	private int topId;

	/**
	 * amUserId and amcontId are only forwarded to TeacherDetailJob_MobileAct when the "查看" text is
	 * tapped.
	 */
	private int  amUserId;
	private int amcontId;
	private String creatuserId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pinglun);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		db = new DBHelper(this);
		type = getIntent().getIntExtra("type", 0);
		topId=getIntent().getIntExtra("topId", 0);


		amUserId=getIntent().getIntExtra("amUserId", 0);
		amcontId=getIntent().getIntExtra("amcontId", 0);
		creatuserId=getIntent().getStringExtra("creatuserId");

		initView();
		activityRootView = findViewById(R.id.pinglun_root);
		// Registered after initView because onGlobalLayout reads et_sendmessage and the reply
		// fields.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		initPingLunData();

		// Focuses the box and forces the keyboard up, stamping time so that layouts before the
		// keyboard appears do not reset the mode.
		setPingLunEditHint();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Extras are read only in onCreate, so the fields keep the values from the first intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard so it does not stay up over the next screen.
		imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0); // 强制隐藏键盘
		
		super.onPause();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Closes the DBHelper opened in onCreate.
		db.closeDB();
		super.onDestroy();
	}

	/** 初始化控件 */

	public void initView() {
		refreshfailureLy=findViewById(R.id.layout_refresh_failure);
		refreshfailureLy.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_text);
		backView = (ImageView) findViewById(R.id.title_back);
		noLy=findViewById(R.id.layout_nopinglun);
		progressLy=findViewById(R.id.layout_progress);
		rightTv=(TextView) findViewById(R.id.title_right_text);
		// The "查看" link is shown only for a nonzero type; onClick checks type again before
		// starting the detail screen.
		if(type!=0){
	        rightTv.setText("查看");
	        rightTv.setVisibility(View.VISIBLE);
		}else {
			rightTv.setVisibility(View.GONE);
		}
		rightTv.setOnClickListener(this);
		backView.setOnClickListener(this);
		titleView.setText("评论");
		et_sendmessage = (EditText) findViewById(R.id.et_message);
		et_sendmessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send button is visible only while the box holds text; Util.checkMax gets the 300
				// limit and this watcher.
				if (s.length() > 0) {
					sendButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.GONE);
				}
				Util.checkMax(VoicePingLunActivity.this, s, et_sendmessage, 300, this);
			}
		});
		sendButton = (Button) findViewById(R.id.send_Bt);
		sendButton.setOnClickListener(this);

		mListView = (PullToRefreshListView) findViewById(R.id.pinglun_listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
				return false;
			}
		});
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Pull-down restarts from page 1 and allows the no-more toast again.
				updataTime = true;
				isToast = true;
				pageNum = 1;
				getDataList(topId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

			}
		});
		mListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				updataTime = false;
				// While a load is running nothing happens; otherwise it either loads more or shows
				// the toast once and calls xonLoad to close the refresh indicator.
				if (!isglaod) {
					if (hasmore) {
						isglaod = true;
						getDataList(topId);
					} else {// 没有消息更多
						if (isToast) {
							ToastUtil.show(VoicePingLunActivity.this, "没有啦");
							isToast = false;
						}
						xonLoad();
					}
				}
			}
		});
	}

	/**点击空白区域隐藏输入键盘*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches no view consumed reach here; when a decor view exists the keyboard is hidden and
		// the event is consumed.
		View v = getWindow().peekDecorView();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return true;
		}
		return false;
	}

	private void closeIm() {

		// The Handler binds to the calling thread's looper and hides the keyboard 200 ms later.
		Handler mainHandler = new Handler();
		mainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0); // 强制隐藏键盘

			}
		}, 200);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only for views whose id is R.id.listview; returning false lets normal touch
		// handling go on.
		if (v.getId() == R.id.listview) {
			imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);
		}
		return false;
	}

	/** 初始化数据 */
	private void initPingLunData() {
		// userId comes from BaseActivity and lets the adapter tell the user's own comments apart.
		mAdapter = new VoicePingLunAdapter(this,userId);
		mAdapter.setList(list);
		mListView.setAdapter(mAdapter);
		mAdapter.setmDelete(this);
		mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
		// The progress layout stays visible until xonLoad hides it after the first response.
		progressLy.setVisibility(View.VISIBLE);
		getDataList(topId);
	}

	/**
	 * 获得消息数据
	 * 
	 * @param problemId
	 */
	private void getDataList(final int  problemId) {
		// The request handle is added to handles from BaseActivity.
		RequestHandle rh=	asyncHttpApi.getVoidAttsPinglun(problemId, new MyJsonHttpResponseHandler(this) {

			@Override
			protected void onDelete(String message) {
				super.onDelete(message);
				// Removes the local message record keyed by user, class, "10002" and topId, then
				// closes the screen.
				db.deleteMessageData2QustId(userId, classId+"", "10002",topId+"");
				finish();
			}
			
			@Override
			protected void onFailure(String error) {
				ToastUtil.show(VoicePingLunActivity.this, error);
				// Hides the list and shows the failure layout, which onClick treats as a retry
				// button.
				mListView.setVisibility(View.GONE);
				refreshfailureLy.setVisibility(View.VISIBLE);
				xonLoad();
			}

			@Override
			public void onSuccess(JSONObject response) {
				refreshfailureLy.setVisibility(View.GONE);
				parsejson(problemId,response);
				// Updates the same local record that onDelete removes, after the list is parsed.
				db.updateMessage2QustId(userId, classId + "", "10002", topId + "");
				xonLoad();
			}

			@Override
			protected void onRestart() {
				// Re-issues the same request with the same problemId.
				getDataList(problemId);
			}

		});
		handles.add(rh);
	
	}

	private void parsejson(int problemId,JSONObject json) {
		Logger.d("test", "reqreplys" + problemId + json.toString());
		ProblemRequstBean bean=JsonUtil.parseJson(json.toString(), ProblemRequstBean.class);
		// Null or empty data shows the empty layout instead of the list.
		list=bean.getData();
		if(null!=list&&list.size()!=0){
			noLy.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// Sorts ascending by the string form of createTime, compared character by character:
			// "1600" comes before "1700", as numbers would, but "999" comes after "1000".
			Collections.sort(list, new Comparator<ProblemRequstBodyBean>() {

				@Override
				public int compare(ProblemRequstBodyBean lhs, ProblemRequstBodyBean rhs) {
					String time1 = lhs.getCreateTime() + "";
					String time2 = rhs.getCreateTime() + "";
					return time1.compareTo(time2);
				}
			});
			mAdapter.setList(list);
			// Scrolls to the last entry, the newest after the ascending sort.
			mListView.getRefreshableView().setSelection(mAdapter.getCount() - 1);
		}else{
			noLy.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);	
		}
		
		
		
	}

	/**
	 * Shared end step for success, failure and no-more cases: clears the load guard, shows the
	 * list and ends the pull indicator.
	 */
	private void xonLoad() {
		isglaod = false;
		progressLy.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mListView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_right_text:
			if(type!=0){
				Intent intent=new Intent(this,TeacherDetailJob_MobileAct.class);
				intent.putExtra("amcontId", amcontId);
				intent.putExtra("amUserId", amUserId);
				intent.putExtra("type", 2);
				

				startActivity(intent);
				}
			break;
		case R.id.send_Bt:
			// Trimmed text is sent, so a message of only spaces counts as empty.
			String msg = et_sendmessage.getText().toString().trim();
			if (TextUtils.isEmpty(msg)) {
				ToastUtil.show(this, "不能发送空白消息");
			}else{
			
			if(replyType==0){
				customDialog.showToastBgProgress();
				sendMessage(msg,topId);  //不是回复
			}else{
				customDialog.showToastBgProgress();
				sendReplyMessage(msg,rePlyId,topId);  //是回复
			}
			}
			break;

		// Retry after a failure: shows the progress layout and repeats the load for topId.
		case R.id.layout_refresh_failure:
			noLy.setVisibility(View.GONE);
			refreshfailureLy.setVisibility(View.GONE);
			progressLy.setVisibility(View.VISIBLE);
			getDataList(topId);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 发送消息
	 * @param content
	 * @param attachmentId
	 */
	private void sendMessage(final String content,final int attachmentId) {
		// attachmentId is topId here; the same id is used to reload the list after posting.
		RequestHandle rh=	asyncHttpApi.sendvoidPinglun(content,attachmentId, new MyJsonHttpResponseHandler(this) {

				@Override
				protected void onDelete(String message) {
					super.onDelete(message);
					// Removes the local record but, unlike getDataList, leaves the screen open.
					db.deleteMessageData2QustId(userId, classId+"", "10002",topId+"");
				}
				@Override
				protected void onFailure(String error) {
					customDialog.dismiss();
					ToastUtil.show(VoicePingLunActivity.this, error);
				}

				@Override
				public void onSuccess(JSONObject response) {
					customDialog.dismiss();
					closeIm();
					// Clears the box and returns to comment mode before reloading the list.
					et_sendmessage.setText("");
					et_sendmessage.setHint("请输入");
					replyType = 0;
					rePlyId = 0;
					isReply = false;
					// The reload is asynchronous, so the setSelection below uses the old count;
					// parsejson scrolls again when the new list arrives.
					getDataList(attachmentId);
					((ListView) mListView.getRefreshableView()).setSelection(((ListView) mListView.getRefreshableView())
							.getCount() - 1);
					ToastUtil.showLong(VoicePingLunActivity.this.getApplication(), "发送成功");

				}

				@Override
				protected void onRestart() {
					// Resends the same content to the same item.
					VoicePingLunActivity.this.sendMessage(content, attachmentId);
				}

			});
			handles.add(rh);
		
	}
	/**
	 * 消息回复
	 * @param content
	 * @param replyid
	 * @param attachmentId
	 */
	private void sendReplyMessage(final String content,final int replyid,final int attachmentId){
		
		// The reply is posted with replyid only; attachmentId is used just to reload the list.
		RequestHandle rh=	asyncHttpApi.sendvoidPinglunReply(content,replyid, new MyJsonHttpResponseHandler(this) {

			@Override
			protected void onDelete(String message) {
				super.onDelete(message);
			}
			@Override
			protected void onFailure(String error) {
				customDialog.dismiss();
				ToastUtil.show(VoicePingLunActivity.this, error);
			}

			@Override
			public void onSuccess(JSONObject response) {
				customDialog.dismiss();
				closeIm();
				et_sendmessage.setText("");
				et_sendmessage.setHint("请输入");
				// Resets to comment mode like sendMessage, so the next send is a plain comment.
				replyType = 0;
				isReply = false;
				rePlyId = 0;
				getDataList(attachmentId);
				((ListView) mListView.getRefreshableView()).setSelection(((ListView) mListView.getRefreshableView())
						.getCount() - 1);
				ToastUtil.showLong(VoicePingLunActivity.this.getApplication(), "发送成功");

			}

			@Override
			protected void onRestart() {
				// Resends the same reply with the same ids.
				sendReplyMessage(content, replyid, attachmentId);
			}

		});
	
		handles.add(rh);
	}

	/**
	 * 初始化 评论
	 */
	private void setPingLunEditHint() {
		// Stamped so onGlobalLayout's 500 ms window covers the keyboard coming up after the forced
		// show.
		time = System.currentTimeMillis();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		et_sendmessage.setHint("评论");
		replyType = 0;
		rePlyId = 0;
		isReply = false;
		et_sendmessage.requestFocus();
		imm.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 初始化 回复
	 */
	public void setEditHint(ProblemRequstBodyBean problemBean) {
		// Kept so onGlobalLayout can apply this reply target again on later layouts while the
		// keyboard is up.
		bean = problemBean;
		time = System.currentTimeMillis();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		et_sendmessage.setHint("回复给" + problemBean.getTrueName());
		replyType = 1;
		toUserId = problemBean.getCreaterId();
		isReply = true;
		rePlyId = problemBean.getId();
		et_sendmessage.requestFocus();
		imm.showSoftInput(et_sendmessage, InputMethodManager.SHOW_FORCED);
		
	}
	@Override
	public void onGlobalLayout() {
		// Height the root view has beyond the activity content, taken as the keyboard height; for
		// example 1920 − 1100 = 820 > 100, so the keyboard counts as shown.
		int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		if (heightDiff > 100) { // 说明键盘是弹出状态
			// With the keyboard up in reply mode, the hint, replyType, rePlyId and toUserId are
			// set again from bean.
			if(isReply){
			et_sendmessage.setHint("回复给" + bean.getTrueName());
			replyType = 1;
			rePlyId = bean.getId();
			toUserId = bean.getCreaterId();
			}
		} else { // 软键盘没有弹出来的时候
			// With the keyboard hidden, reply mode is kept if the user has typed text.
			if(isReply) {
			    if(et_sendmessage.getText().toString().trim().length()>0){  
			         return;  
			         }  
				}  
			// Layouts within 500 ms of preparing the editor are skipped, so the keyboard's late
			// appearance does not undo the mode just set.
			if (System.currentTimeMillis() - time <= 500) {  
				  return;  
			   }  
			
			// Otherwise it falls back to comment mode with the "请输入" hint.
			et_sendmessage.setHint("请输入");
			replyType = 0;
			rePlyId = 0;
			isReply = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked row maps to entry position-1 because of the one-row offset in the
		// pull-to-refresh list.
		ArrayList<ProblemRequstBodyBean> list1=	mAdapter.getList();
		if(list1.get(position-1).getCreaterId()!=null)
		if (!mAdapter.getList().get(position-1).getCreaterId().equals(userId)) {
			setEditHint(mAdapter.getList().get(position-1));
		}
	}

	@Override
	public void delete(int position) {
		int type1=type;
		// Called by the adapter after a delete; when no entries are left, the empty layout
		// replaces the list.
		if(mAdapter.getList().size()==0){
			noLy.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

}
