/*
 * Shows one chat conversation and sends messages in it: either a messageType 5 conversation with
 * the contact passed in the intent, or a conversation keyed by messageType and classId. Opening a
 * conversation marks its unread rows in ChatDB as read and asks the server for a page of 10
 * messages. That page is stored in ChatDB and then re-read from ChatDB into the adapter, so the
 * list always shows database rows. Outgoing text, image and voice messages are first written as
 * pending rows, shown at once, and then rewritten as sent or failed when the request ends. While
 * the screen is resumed, two preference files and the "chatList" broadcast receiver let other code
 * see which conversation is open and push new messages into it.
 */
package com.renrenor.homework.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.ChatMsgViewAdapter;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.ChatReturnBean;
import com.renrenor.homework.bean.ChatWBean;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.HomeDBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.recordutil.JobRecordButton;
import com.renrenor.homework.recordutil.OnRecordHandlerListener;
import com.renrenor.homework.service.OnlineService;
import com.renrenor.homework.tools.BitmapCompressUtil;
import com.renrenor.homework.tools.FileUtiles;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.RecodingDialog;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.renrenor.homework.tools.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Banner views for a muted group; they are visible only when isScreen is 1 outside messageType
	 * 5, and tapping screanLy asks the server to lift the mute.
	 */
	private View screanIv,screanLy;
	private PullToRefreshListView mListView;// listview控件
	private ChatMsgViewAdapter mAdapter;// listview适配器
	private InputMethodManager imm;// 虚拟键盘管理
	private Button sendButton;// 发送按钮
	private View view;
	private ImageView picView, informView, backView;// 图片按钮，详情按钮，返回按钮
	private EditText et_sendmessage;// 编辑输入框
	private RecodingDialog recodingDialog;
	private SharedPreferences activitySp;
	private SharedPreferences.Editor edit;
	private SharedPreferences chatListSp;//判断状态
	/**
	 * Holds the last batch read from ChatDB; getDBDataList and onResume reassign it, so it is not
	 * a running copy of everything on screen.
	 */
	private ArrayList<ChatBean> list = new ArrayList<>();
	private boolean isglaod = false;//底部加载中的图标
	private ChatDB db;//数据库操作类
	private JobRecordButton mBtnRcd; // 录音按钮
	/**
	 * Paging cursor passed to the server and ChatDB queries: -1 means start from the newest
	 * message, and a pull-down sets it to the time of the oldest row shown.
	 */
	private long time = -1;
	private ContactsBean contactsBean;//用户选中的
	/**
	 * 5 selects the contact conversation using contactsBean; any other value is treated as a group
	 * conversation identified together with classId, and isScreen 1 means the group is muted.
	 */
	private int messageType,//消息聊天类型，5为单聊
		classId,
		isScreen;//班级是否被屏蔽
	private String title;//标题
	private TextView titleView;
	private HomeDBHelper dbHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initView must run before getAndUpData, because getAndUpData writes to titleView and the
		// banner views that initView looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_chatlist);
		// Both database helpers stay open for the whole life of the screen and are closed in
		// onDestroy.
		db = new ChatDB(this);
		dbHelper = new HomeDBHelper(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		activitySp = this.getSharedPreferences("activity", 0);
		chatListSp = getSharedPreferences("chatListId", 0);

		MediaRecorder maRecorder = new MediaRecorder();
		maRecorder.release();
		initView();
		getAndUpData();
		// The adapter is created after getAndUpData has started its request; the response
		// callbacks reach mAdapter through getDBDataList, and loopj delivers them through the main
		// looper after onCreate has returned.
		mAdapter = new ChatMsgViewAdapter(this);
		mAdapter.setList(list);
		mListView.setAdapter(mAdapter);
		// Shows cached rows straight away, before the server answers; with time still -1 this is
		// the newest page of 10, which replaces the list and scrolls to its end.
		getDBDataList(userId,"bottom");
	}

	/**
	 * Reads the conversation from the current intent and starts the first load; it runs from
	 * onCreate and again from onResume after onNewIntent has set newChat.
	 */
	private void getAndUpData(){
		messageType = getIntent().getIntExtra("messageType",0);//消息类型
		classId = getIntent().getIntExtra("classId",0);//班级id
		title = getIntent().getStringExtra("title");//标题
		isScreen = getIntent().getIntExtra("isScreen",0);//班级是否被屏蔽
		titleView.setText(title);
		if(messageType==5){
			//单聊
			screanIv.setVisibility(View.GONE);
			screanLy.setVisibility(View.GONE);
			informView.setBackgroundResource(R.drawable.contacts_on);
			contactsBean = (ContactsBean) getIntent().getSerializableExtra("contactsBean");
			// The contact id must contain "_", and the part at index 1 is used as the other user's
			// id in every DB and server call; for example "3_57" gives "57".
			db.updateDanChat(userId,contactsBean.getUserId().split("_")[1]);//更新数据库未读消息
			// Time -1 asks for the newest page, and "bottom" makes the later getDBDataList replace
			// the list instead of prepending to it.
			getDanMessage(contactsBean.getUserId().split("_")[1],contactsBean.getClassId(),-1L,"bottom");
		}else{
			//群聊
			if(isScreen==1){
				screanIv.setVisibility(View.VISIBLE);
				screanLy.setVisibility(View.VISIBLE);
			}else{
				screanIv.setVisibility(View.GONE);
				screanLy.setVisibility(View.GONE);
			}
			informView.setBackgroundResource(R.drawable.qun_contancts_on);
			// Marks this group's unread rows as read, then writes the current mute flag into its
			// stored rows.
			db.updateQunChat(userId,messageType,classId);//更新数据库未读消息
			db.updateQunChatIsScreen(userId,messageType,classId,isScreen);
			getGroupMessage(-1L,"bottom");
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		newChat = true;
		time = -1;// 另一个会话：从最新的消息查起
		setIntent(intent);
	}

	private boolean newChat = false;
	@Override
	protected void onResume() {
		// After a new intent the whole conversation is reloaded; otherwise only rows still unread
		// in ChatDB, such as ones stored while the screen was paused, are appended and then marked
		// read.
		if(newChat){
			getAndUpData();
			newChat=false;
		}else{
			if(messageType==5){
				list = db.getSomeOneDanChatDataWeiDu(userId,contactsBean.getUserId().split("_")[1],messageType);
				if(list!=null&&list.size()>0){
					db.updateDanChat(userId,contactsBean.getUserId().split("_")[1]);
				}
			}else{
				if(isScreen==1){
					screanIv.setVisibility(View.VISIBLE);
					screanLy.setVisibility(View.VISIBLE);
				}else{
					screanIv.setVisibility(View.GONE);
					screanLy.setVisibility(View.GONE);
				}
				list = db.getSomeOneQunChatDataWeiDu(userId,classId,messageType);
				if(list!=null&&list.size()>0){
					db.updateQunChat(userId,messageType,classId);
				}
			}
			if(list!=null&&list.size()>0){
				// index is the row count before appending, so the selection is the number of rows
				// added; for example 20 rows plus 3 new ones gives position 3.
				int index = mAdapter.getCount();
				mAdapter.addListBottom(list);
				mListView.getRefreshableView().setSelection(mAdapter.getCount()-index);
			}
		}

		// OnlineService's static fields describe the conversation behind the pending notification;
		// when they match this conversation they are cleared and notification 3 is cancelled,
		// while messageType 4 is never cleared here.
		if (OnlineService.messageType!=4) {
			if (messageType==5) {
				if(OnlineService.senderId.equals(contactsBean.getUserId().split("_")[1])){
					OnlineService.senderId = "";
					OnlineService.messageType = -1;
					OnlineService.chatBeans = new ArrayList<>();
					NotificationManager notificationManager = (NotificationManager) ChatListActivity.this
							.getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(3);
				}
			} else {
				if(messageType==OnlineService.messageType&&classId==OnlineService.classId){
					OnlineService.classId = -1;
					OnlineService.messageType = -1;
					OnlineService.chatBeans = new ArrayList<>();
					NotificationManager notificationManager = (NotificationManager) ChatListActivity.this
							.getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(3);
				}
			}
		}

		// clear() wipes every other key in both files before the open conversation is written;
		// onPause writes empty values back, so the keys describe a chat only while this screen is
		// in front.
		edit = activitySp.edit();
		edit.clear();
		edit.putString("activity", "chatList");
		edit.commit();
		edit = chatListSp.edit();
		edit.clear();
		edit.putInt("chatListMessageType",messageType);
		if(messageType==5){
			edit.putString("chatListId",contactsBean.getUserId().split("_")[1]);
		}else{
			edit.putInt("chatListClassId",classId);
		}
		edit.commit();
		// The receiver is registered on every resume and only unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("chatList");
		registerReceiver(receiver, filter);

		super.onResume();
	}


	@Override
	protected void onPause() {
		// Resets both preference files so that no conversation is recorded as open while the
		// screen is in the background.
		edit = activitySp.edit();
		edit.clear();
		edit.putString("activity", "");
		edit.commit();
		edit = chatListSp.edit();
		edit.clear();
		edit.putInt("chatListMessageType",0);
		if(messageType==5){
			edit.putString("chatListId","");
		}else{
			edit.putInt("chatListClassId",0);
		}
		edit.commit();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Calls the ChatDB update for this conversation's rows left in the sending state; it must
		// run before closeDB, which follows.
		if(messageType==5){
			db.updateDanChatSendOn2Fail(userId,contactsBean.getUserId().split("_")[1]);
		}else{
			db.updateQunChatSendOn2Fail(userId,messageType,classId);
		}
		dbHelper.closeDB();
		db.closeDB();
		unregisterReceiver(receiver);
		super.onDestroy();
	}


	public void initView() {
		view = findViewById(R.id.ll_facechoose);// 表情布局部分
		picView = (ImageView) findViewById(R.id.pic_Bt);// 图片按钮
		titleView = (TextView) findViewById(R.id.title_text);
		backView = (ImageView) findViewById(R.id.title_back);// 返回按钮
		informView = (ImageView) findViewById(R.id.chatlist_inform);
		screanIv = findViewById(R.id.chatlist_qunscrean_tip);
		screanLy = findViewById(R.id.chatlist_qunscrean_ly);
		screanLy.setOnClickListener(this);
		backView.setOnClickListener(this);
		informView.setOnClickListener(this);
		et_sendmessage = (EditText) findViewById(R.id.et_message);
		// Non-empty text swaps the picture button for the send button, and clearing the text swaps
		// them back.
		et_sendmessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					picView.setVisibility(View.INVISIBLE);
					sendButton.setVisibility(View.VISIBLE);
				} else {
					picView.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				}
				// Passes 100 as the character limit and passes this watcher to Util.checkMax along
				// with the text.
				int number = 100;
				Util.checkMax(ChatListActivity.this, s, et_sendmessage, number,
						this);// 检查输入字数上限
			}
		});
		sendButton = (Button) findViewById(R.id.send_Bt);
		sendButton.setOnClickListener(this);

		// 录音按钮
		mBtnRcd = (JobRecordButton) findViewById(R.id.btn_rcd);
		mBtnRcd.setHandlerListener(handlerListener);
		mBtnRcd.setOnRecordTouchListener(new JobRecordButton.OnRecordTouchListener() {
			@Override
			public void touchUp() {
				// Closes the dialog created in touchDown and restores the button's idle look and
				// label.
				recodingDialog.dismissDialog();
				mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
				mBtnRcd.setText("按住输入语音");
			}
			@Override
			public void touchMove(boolean out) {// 手指滑动时判断是否是处于录音中。是就滑动的时候改变dialog的内容；否则改变button的文字
				if (out) {// 判断是滑动是否是超出了范围
					recodingDialog.showOut();
				} else {
					recodingDialog.showNow();
				}
			}
			@Override
			public void touchDown() {// 按下去时改变一个背景颜色并显示dialog
				try {
					mBtnRcd.setBackgroundResource(R.drawable.recod_bg2);
					mBtnRcd.setText("松开结束语音");

					// A new dialog is built on every press; touchUp, error and noPre dismiss
					// whichever dialog was made last.
					recodingDialog = new RecodingDialog(ChatListActivity.this);
					recodingDialog.showDialog();
					recodingDialog.showRecodingAmin(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void updateTime(long recordTime, boolean isCancelled) {
				// At MAX_TIME the recording is ended with "max" and a toast is shown; between
				// MAX_TIME_SENDMESSAGE and MAX_TIME the dialog shows the countdown display
				// instead.
				if(recordTime >= JobRecordButton.MAX_TIME){
					recodingDialog.showTimeCount(0);
					mBtnRcd.finishRecord("max");
					ToastUtil.show(getApplicationContext(),"已达到最大录音时间");
				}else if(recordTime >= JobRecordButton.MAX_TIME_SENDMESSAGE){
					recodingDialog.showTimeCount(1);
				}
			}

			@Override
			public void updateAmin(int time,long recordTime, boolean isCancelled) {
				if(!isCancelled){
					// Until MAX_TIME_SENDMESSAGE the level animation is shown; after that
					// updateTime is already showing the countdown, so only showTime is called.
					if(recordTime <= JobRecordButton.MAX_TIME_SENDMESSAGE){
						recodingDialog.showRecodingAmin(time);
					}else{
						recodingDialog.showTime();
					}
				}
			}
		});

		mBtnRcd.setOnFinishedRecordListener(new JobRecordButton.OnFinishedRecordListener() {
			public void onFinishedRecord(String audioPath, float time) {
				// setChatBean runs first as an argument, so the pending voice row, with the local
				// path as content and contentType 2, is stored and shown before the upload starts;
				// the cast drops the fraction, so 3.8 becomes 3.
				uploadVoice(audioPath, setChatBean(audioPath, (int)time,2),messageType);
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		// The list stays hidden until xonLoad runs after the first database read.
		mListView.setVisibility(View.GONE);
		mListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard and the ll_facechoose panel on any touch; returning false
				// leaves the touch to the list so scrolling still works.
				imm.hideSoftInputFromWindow(et_sendmessage.getWindowToken(), 0);//隐藏虚拟键盘
				view.setVisibility(View.GONE);
				return false;
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses the oldest shown row's time as the cursor for the next older page; with an
				// empty adapter the previous cursor is kept.
				if(mAdapter.getList().size()>0){
					time = mAdapter.getList().get(0).getTime();
				}
				if (messageType==5) {
					getDanMessage(contactsBean.getUserId().split("_")[1],contactsBean.getClassId(),time,"head");
				} else {
					getGroupMessage(time,"head");
				}

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
	}

	/**
	 * Reads up to 10 rows, with offset 0, for the current time cursor from the table that matches
	 * messageType; the userId parameter hides the field of the same name.
	 */
	private void getDBDataList(String userId,String isHead){
		if (messageType==5) {
			list = db.getSomeOneDanChatData(userId,contactsBean.getUserId().split("_")[1],messageType,time,0,10);
		} else {
			list = db.getSomeOneQunChatData(userId,classId,messageType,time,0,10);
		}
		// Stops the pull-to-refresh spinner and makes the list visible, even when the read
		// returned no rows.
		xonLoad();//底部加载中的图标不等加载了
		if (isHead.equals("head")) {
			int index = mAdapter.getCount();
			// Prepending keeps the view in place: after adding 10 older rows to 20, the count goes
			// to 30 and position 10 is the row that used to be first.
			mAdapter.addListHead(list);
			mListView.getRefreshableView().setSelection(mAdapter.getCount()-index);
		} else {
			mAdapter.setList(list);
			mListView.getRefreshableView().setSelection(mAdapter.getCount()-1);
		}
	}

	/**
	 * Server rows carry no local state, so each one is stamped with the current user's fields,
	 * sendType 0 (sent) and num 0 before it is stored.
	 */
	private void insertData(String userId,ArrayList<ChatBean> list){
		for(int i=0;i<list.size();i++){
			ChatBean chatBean = list.get(i);
			chatBean.setMyId(userId);
			chatBean.setMyName(trueName);
			chatBean.setMyUrl(userIcon);
			chatBean.setMyType(userType);
			chatBean.setSendType(0);
			chatBean.setDetelType(0);
			chatBean.setNum(0);
			chatBean.setIsScreen(isScreen);
			// Direction is decided before the messageType 5 branch below overwrites senderId; a
			// row sent by the current user gets isComMsg 1.
			if(chatBean.getSenderId().equals(userId)){
				chatBean.setIsComMsg(1);
			}else{
				chatBean.setIsComMsg(0);
			}
			// Contact rows always store the contact as the sender, whoever wrote the message, so
			// that they match rows created by setChatBean.
			if(chatBean.getMessageType()==5){
				//如果是单聊
				chatBean.setSenderId(contactsBean.getUserId().split("_")[1]);
				chatBean.setSenderName(contactsBean.getUsername());
				chatBean.setSenderUrl(contactsBean.getUserIcon());
				chatBean.setSenderType(contactsBean.getType());
				chatBean.setClassId(contactsBean.getClassId());
				chatBean.setTitle(contactsBean.getUsername());
				db.insertDanChatData(chatBean);
			}else{
				db.insertQunChatData(chatBean);
			}
		}
	}

	private void xonLoad(){
		isglaod = false;
		mListView.setVisibility(View.VISIBLE);
		mListView.onRefreshComplete();
	}

	// 录音的回调接口
	OnRecordHandlerListener handlerListener = new OnRecordHandlerListener() {
		@Override
		public void start() {
			System.out.println("OnRecordHandlerListener start()");
		}

		@Override
		public void stop() {
			System.out.println("OnRecordHandlerListener stop()");
		}

		@Override
		public void pause() {
			System.out.println("OnRecordHandlerListener pause()");
		}

		@Override
		public void restore() {
			System.out.println("OnRecordHandlerListener restore()");
		}

		// Only error and noPre reset the dialog and button; the other callbacks just log.
		@Override
		public void error() {
			System.out.println("OnRecordHandlerListener error()");
			recodingDialog.dismissDialog();
			mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
			mBtnRcd.setText("按住输入语音");
		}

		@Override
		public void fileError() {
			System.out.println("OnRecordHandlerListener fileError()");
		}

		@Override
		public void noPre() {
			System.out.println("OnRecordHandlerListener noPre()");
			recodingDialog.dismissDialog();
			mBtnRcd.setBackgroundResource(R.drawable.recod_bg1);
			mBtnRcd.setText("按住输入语音");
		}
	};

	/**
	 * Builds an outgoing message with messageId -1 and sendType 1 (pending), stores it and appends
	 * it to the adapter so it shows before any network call; the same bean is later rewritten by
	 * upDataQunList or upDataDanList.
	 */
	private ChatBean setChatBean(String content, int audioLength, int sendType) {
		ChatBean chatBean = new ChatBean();
		chatBean.setMessageId(-1);
		// For messageType 5 the sender fields hold the contact, because sendOneMessage uses
		// getSenderId as the recipient; for groups they hold the current user.
		if (messageType==5) {
			chatBean.setSenderId(contactsBean.getUserId().split("_")[1]);
			chatBean.setSenderName(contactsBean.getUsername());
			chatBean.setSenderUrl(contactsBean.getUserIcon());
			chatBean.setSenderType(contactsBean.getType());
		} else {
			chatBean.setSenderId(userId);
			chatBean.setSenderName(trueName);
			chatBean.setSenderUrl(userIcon);
			chatBean.setSenderType(userType);
		}
		chatBean.setTitle(title);
		chatBean.setClassId(classId);
		chatBean.setContent(content);
		// This time is the key used later to find the row: the delete in the update methods and
		// mAdapter.upDateMsg both match on it.
		chatBean.setTime(System.currentTimeMillis());
		chatBean.setAudioLength(audioLength);
		chatBean.setContentType(sendType);
		chatBean.setMessageType(messageType);
		chatBean.setNum(0);
		chatBean.setIsComMsg(1);
		chatBean.setIsScreen(isScreen);
		chatBean.setMyId(userId);
		chatBean.setMyName(trueName);
		chatBean.setMyUrl(userIcon);
		chatBean.setMyType(userType);
		chatBean.setSendType(1);
		chatBean.setDetelType(0);

		if (messageType==5) {
			db.insertDanChatData(chatBean);
		} else {
			db.insertQunChatData(chatBean);
		}
		mAdapter.addDateMsg(chatBean);
		mListView.getRefreshableView().setSelection(mListView.getRefreshableView().getCount()-1);
		return chatBean;
	}

	/**
	 * The delete must use the bean's old sendType and time, so it runs before they are changed;
	 * the row is then re-inserted with the new state, which is sendType 0 with the server id and
	 * new time on success, or -1 on failure.
	 */
	private void upDataQunList(ChatBean chatBean, int sendType,int messageId,String showContent,long newTime,long oldTime){
		db.deleteQunOneSendTypeChatData(chatBean.getMyId(),chatBean.getSenderId(),chatBean.getSendType(),chatBean.getTime(),chatBean.getMessageType(),chatBean.getClassId());
		if(sendType==0){
			chatBean.setMessageId(messageId);
		}
		chatBean.setSendType(sendType);
		chatBean.setTime(newTime);
		db.insertQunChatData(chatBean);
		// Content is changed only after the insert, so the database keeps the remote URL while the
		// bean shown on screen holds the local path; for text both are the same string.
		chatBean.setContent(showContent);
		// The adapter row is found by the time it had before the update.
		mAdapter.upDateMsg(oldTime,sendType);
		mListView.getRefreshableView().setSelection(mListView.getRefreshableView().getCount()-1);
	}

	private void upDataDanList(ChatBean chatBean,
									  int sendType,int messageId,String showContent,long newTime,long oldTime){
		// Same steps as upDataQunList; the delete key has no messageType or classId here.
		db.deleteDanOneSendTypeChatData(chatBean.getMyId(),chatBean.getSenderId(),chatBean.getSendType(),chatBean.getTime());
		if(sendType==0){
			chatBean.setMessageId(messageId);
		}
		chatBean.setSendType(sendType);
		chatBean.setTime(newTime);
		db.insertDanChatData(chatBean);
		chatBean.setContent(showContent);
		mAdapter.upDateMsg(oldTime,sendType);
		mListView.getRefreshableView().setSelection(mListView.getRefreshableView().getCount()-1);
	}


	public void sendGroupMessage(final ChatBean chatBean, final String sendContent,final String showContent){
		// On success the server's result must be 1; the row then gets the returned id and the
		// current time, while any other result or failure keeps the original time and marks it -1.
		RequestHandle requestHandle = asyncHttpApi.sendGroupChat(chatBean.getMessageType(),chatBean.getContentType(),sendContent,chatBean.getAudioLength()+"",chatBean.getClassId(),new MyJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				ChatReturnBean chatReturnBean = JsonUtil.parseJson(response.toString(), ChatReturnBean.class);
				if (chatReturnBean.getResult()==1) {
					upDataQunList(chatBean,0,chatReturnBean.getData().getId(),showContent,System.currentTimeMillis(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,showContent,chatBean.getTime(),chatBean.getTime());
				}
			}

			@Override
			protected void onFailure(String description) {
				upDataQunList(chatBean,-1,-1,showContent,chatBean.getTime(),chatBean.getTime());
			}

			@Override
			protected void onRestart() {
				// onRestart sends the same bean again, so its pending row is updated by whichever
				// attempt completes.
				sendGroupMessage(chatBean, sendContent, showContent);
			}
		});
		// The handle is kept in the shared handles list.
		handles.add(requestHandle);
	}



	public void sendOneMessage(final ChatBean chatBean, final String sendContent,final String showContent){
		// The recipient is chatBean.getSenderId(), which setChatBean set to the contact's id, and
		// classId is this screen's field.
		RequestHandle requestHandle = asyncHttpApi.sendOneChat(chatBean.getContentType(),sendContent,chatBean.getAudioLength()+"",chatBean.getSenderId(),classId,new MyJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				ChatReturnBean chatReturnBean = JsonUtil.parseJson(response.toString(), ChatReturnBean.class);
				if (chatReturnBean.getResult()==1) {
					upDataDanList(chatBean,0,chatReturnBean.getData().getId(),showContent,System.currentTimeMillis(),chatBean.getTime());
				} else {
					upDataDanList(chatBean,-1,-1,showContent,chatBean.getTime(),chatBean.getTime());
				}
			}

			@Override
			protected void onFailure(String description) {
				upDataDanList(chatBean,-1,-1,showContent,chatBean.getTime(),chatBean.getTime());
			}

			@Override
			protected void onRestart() {
				sendOneMessage(chatBean, sendContent, showContent);
			}
		});
		handles.add(requestHandle);
	}

	/**
	 * type is the caller's messageType, and 5 picks the contact send path; each failure callback
	 * and any exception while parsing marks the row failed with the local path as shown content.
	 */
	public void uploadImage(final String path, final ChatBean chatBean,final int type){
		RequestHandle requestHandle = asyncHttpApi.uploadChatimg(path, userId, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A send is started only when state is "SUCCESS"; each image entry with
					// isOriginal true triggers one.
					if(!response.isNull("state")&&response.getString("state").equals("SUCCESS")){
							JSONArray jsonArray = response.getJSONArray("images");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject o = (JSONObject) jsonArray.get(i);
								if(o.getBoolean("isOriginal")){
									// The full URL is stored as content, but only the part after
									// the last "/" is sent; for example a path ending "x/abc.jpg"
									// sends "abc.jpg", and the local file stays the shown content.
									String url = UrlTool.ChatFileHeadUrl+o.getString("path");
									String contentUrl = url.substring(url.lastIndexOf("/")+1);
									chatBean.setContent(url);
									if (type==5) {
										sendOneMessage(chatBean, contentUrl, path);
									} else {
										sendGroupMessage(chatBean, contentUrl, path);
									}
								}
							}
					}else{
						if (type==5) {
							upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
						} else {
							upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
						}
					}
				} catch (Exception e) {
					if (type==5) {
						upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
					} else {
						upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
					}
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (type==5) {
					upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (type==5) {
					upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (type==5) {
					upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				}
			}
		});
		handles.add(requestHandle);
	}

	//上传聊天语音文件
	public void uploadVoice(final String path, final ChatBean chatBean,final int type) {

		// Same flow as uploadImage, but the server reply carries a single fileUrl and the voice
		// file's local path is kept as the shown content.
		System.out.println("============ ChatListActivity 上传语音  正在执行 uploadVoice ：" + " path = " + path);

		RequestHandle requestHandle = asyncHttpApi.upChatFile(path,userId,
				new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				System.out.println("============ ChatListActivity 上传语音  正在执行 uploadVoice 的 onSuccess ：" + " response = " + response);

				try {
					// A missing or null fileUrl counts as a failed upload.
					if(!response.isNull("fileUrl")){
						String url = UrlTool.ChatFileHeadUrl+response.getString("fileUrl");
						String contentUrl = url.substring(url.lastIndexOf("/")+1);
						chatBean.setContent(url);
						if (type==5) {
							sendOneMessage(chatBean, contentUrl, path);
						} else {
							sendGroupMessage(chatBean, contentUrl, path);
						}
					}else{
						if (type==5) {
							upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
						} else {
							upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
						}
					}
				} catch (Exception e) {

					if (type==5) {
						upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
					} else {
						upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
					}
					Log.e("上传语音文件", "onSuccess: ",e );
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);

				if (type==5) {
					upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONArray errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);

				if (type==5) {
					upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);

				if (type==5) {
					upDataDanList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				} else {
					upDataQunList(chatBean,-1,-1,path,chatBean.getTime(),chatBean.getTime());
				}
			}

		});
		handles.add(requestHandle);
	}




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The contact view opens without waiting for a result; the group view is opened for
			// request code 3, and onActivityResult reads the new mute flag from its result.
			case R.id.chatlist_inform:
				if (messageType==5) {
					Intent  intent = new Intent(this, UserInformActivity.class);
					intent.putExtra("code", "goBackChat");
					intent.putExtra("finish", "no");
					intent.putExtra("contactsBean", contactsBean);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ChatListActivity.this,
							QunContactsActivity.class);
					intent.putExtra("classId", classId);
					intent.putExtra("type", messageType);
					intent.putExtra("isScreen", isScreen);
					intent.putExtra("qunName", title);
					intent.putExtra("title", "-1");
					startActivityForResult(intent, 3);
				}
				break;
			case R.id.chatlist_qunscrean_ly:
				qunxiaoQunIsScreen(classId,messageType);
				break;
			case R.id.title_back:// 返回按钮
				finish();
				break;
			case R.id.send_Bt:// 发送按钮
				// Text is trimmed first, so a message of only spaces is refused with a toast.
				String content = et_sendmessage.getText().toString().trim();//聊天内容
				if (!TextUtils.isEmpty(content)) {
					if (messageType==5) {
						// contentType 1 marks text with audio length 0, and the same string is
						// both sent and shown.
						sendOneMessage(setChatBean(content, 0,1), content, content);
					} else {
						sendGroupMessage(setChatBean(content, 0,1), content, content);
					}
					// Clearing the box fires the text watcher, which brings the picture button
					// back.
					et_sendmessage.setText("");
				} else {
					ToastUtil.show(this, "不能发送空白消息");
				}
				break;
		}
	}

	/**
	 * Asks the server to lift the mute; on success the flag becomes 0 in memory, in HomeDBHelper's
	 * contacts under the key classId_type (classId 12, type 6 gives "12_6") and in ChatDB, and the
	 * banner is hidden.
	 */
	private void qunxiaoQunIsScreen(final int classId,final int type){
		RequestHandle requestHandle = asyncHttpApi.quxiaoQunScreen(classId, type, new MyJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				// customDialog is dismissed on both outcomes.
				customDialog.dismiss();
				isScreen = 0;
				dbHelper.updateContactsIsScreen(userId,classId+"_"+type,isScreen);
				db.updateQunChatIsScreen(userId,type,classId,isScreen);
				screanIv.setVisibility(View.GONE);
				screanLy.setVisibility(View.GONE);
			}

			@Override
			protected void onFailure(String description) {
				customDialog.dismiss();
				ToastUtil.show(ChatListActivity.this,description);
			}

			@Override
			protected void onRestart() {
				qunxiaoQunIsScreen(classId,type);
			}
		});
		handles.add(requestHandle);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// newChat is cleared so that the onResume after this result takes the incremental path
		// instead of a full reload.
		if (requestCode == 1 && resultCode == RESULT_OK) {// 照相
			String chatPath = null;
			newChat = false;
			sendButton.setVisibility(View.GONE);
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
				picView.setBackgroundResource(R.drawable.chat_pic_button);
			} else {
				picView.setBackgroundResource(R.drawable.chat_picno_button);
				view.setVisibility(View.VISIBLE);
			}
			try {
				// 照相并且压缩图片
				chatPath = BitmapCompressUtil.getimage2NewPath(
						MyApplication.cache_fileimg + "/test.jpg",
						System.currentTimeMillis() + ".jpg");
				uploadImage(chatPath, setChatBean(chatPath, 0,3),messageType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (requestCode == 2 && resultCode == RESULT_OK) {// 相册
			String imagePath = null;
			newChat = false;
			sendButton.setVisibility(View.GONE);
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
				picView.setBackgroundResource(R.drawable.chat_pic_button);
			} else {
				picView.setBackgroundResource(R.drawable.chat_picno_button);
				view.setVisibility(View.VISIBLE);
			}
			Uri selectedImage = data.getData();// 图片Url
			// The gallery Uri is turned into a file path before compression.
			String uri = FileUtiles.getPath(ChatListActivity.this, selectedImage);

			try {
				imagePath = BitmapCompressUtil.getimage(uri);// 压缩图片并且返回图片路径
				uploadImage(imagePath, setChatBean(imagePath, 0,3),messageType);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if(requestCode==3&&resultCode==RESULT_OK){//从群聊详情返回来
			//群聊屏蔽信息
			isScreen = data.getIntExtra("isScreen",0);
			// The flag is written to ChatDB only for messageType above 5; the banner itself is
			// updated by the onResume that follows this result.
			if(messageType>5){
				db.updateQunChatIsScreen(userId,messageType,classId,isScreen);
			}
		}
	}

	private void getGroupMessage(final long time,final String isHe){
		// Asks for 10 messages at the given cursor; on result 1 they are stored and then read back
		// from ChatDB, and on failure the cached rows are shown.
		RequestHandle requestHandle = asyncHttpApi.getGroupChatData(classId, messageType, 10, time, new MyJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				ChatWBean chatWBean = JsonUtil.parseJson(response.toString(), ChatWBean.class);
				if (chatWBean.getResult()==1) {
					ArrayList<ChatBean> data = chatWBean.getData();
					insertData(userId,data);
					getDBDataList(userId,isHe);
					}
			}

			@Override
			protected void onFailure(String description) {
				getDBDataList(userId,isHe);
			}

			@Override
			protected void onRestart() {
				getGroupMessage(time,isHe);
			}
		});
		handles.add(requestHandle);
	}

	private void getDanMessage(final String otherId,final int classId,final long time,final String isHe){
		// Same flow as getGroupMessage, but the request is keyed by the contact's id and the
		// contact's classId.
		RequestHandle requestHandle = asyncHttpApi.getOneChatData(otherId, classId, 10, time, new MyJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				ChatWBean chatWBean = JsonUtil.parseJson(response.toString(), ChatWBean.class);
				if (chatWBean.getResult()==1) {
					ArrayList<ChatBean> data = chatWBean.getData();
					insertData(userId,data);
					getDBDataList(userId,isHe);
				}
			}

			@Override
			protected void onFailure(String description) {
				getDBDataList(userId,isHe);
			}

			@Override
			protected void onRestart() {
				getDanMessage(otherId,classId,time,isHe);
			}
		});
		handles.add(requestHandle);
	}

	// 广播接收
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages for the open conversation are appended and marked read one by one; any
			// other message, and every messageType 4 message, only switches the back icon to its
			// hint image.
			if ("chatList".equals(intent.getAction())) {
				ChatBean chatBean = (ChatBean) intent.getSerializableExtra("chatData");
				if (chatBean.getMessageType()==4) {
					backView.setImageResource(R.drawable.back_hint);
				} else if(chatBean.getMessageType() == 5){
					//如果是单聊的消息推送
					if (messageType==5 &&contactsBean.getUserId().split("_")[1].equals(chatBean.getSenderId())) {
						//正在单聊
						mAdapter.addDateMsg(chatBean);
						db.updateOneDanChat(userId,chatBean.getMessageId());
					} else {
						//没有正在单聊
						backView.setImageResource(R.drawable.back_hint);
					}
				}  else {
					//如果是群聊的消息推送
					if (messageType==chatBean.getMessageType() && classId==chatBean.getClassId()) {
						//正在群聊
						mAdapter.addDateMsg(chatBean);
						db.updateOneQunChat(userId,chatBean.getMessageId());
					} else {
						//没有正在群聊
						backView.setImageResource(R.drawable.back_hint);
					}
				}
			}
		}
	};
}
