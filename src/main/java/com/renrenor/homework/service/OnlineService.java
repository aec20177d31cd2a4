/*
 * Keeps a UDP push connection open and turns each pushed payload into stored records plus either a
 * broadcast to the screen in front or a system notification. onCreate schedules a repeating
 * wake-up alarm, prepares preferences and a partial wake lock, builds the client through
 * resetClient, and registers a receiver that stops the service. MyUdpClient.onPushMessage splits a
 * payload on '#' and routes it: chats go through setChatList and setUI, work and jiaxiao records
 * through setWorkJiaxiao, and other messages through setMessageChat and getMessageById. Those two
 * fetch missing content over HTTP on worker threads. Static fields hold the chat backlog and the
 * target of the latest chat notification.
 */
package com.renrenor.homework.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ChatListActivity;
import com.renrenor.homework.activity.InformListActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.ChatIdBean;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.bean.MessageBean;
import com.renrenor.homework.bean.ProblemBean2;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.db.HomeDBHelper;
import com.renrenor.homework.receiver.TickAlarmReceiver;
import com.renrenor.homework.tools.APkUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.Params;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.renrenor.homework.tools.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.ddpush.im.v1.client.appuser.Message;
import org.ddpush.im.v1.client.appuser.UDPClientBase;

/**
 * 长连接服务类
 */
public class OnlineService extends Service {
	/**
	 * Application id handed to the push client's constructor in resetClient.
	 */
	private static int appId = 1;
	/**
	 * Stays null until resetClient finds all four server settings; replaced, after stopping the
	 * old one, on every successful reset.
	 */
	MyUdpClient myUdpClient;
	/**
	 * Acquired in onStartCommand for TICK and RESET only when not held, so one release through
	 * trySystemSleep or onDestroy frees it.
	 */
	PowerManager.WakeLock wakeLock;
	protected TickAlarmReceiver tickAlarmReceiver = new TickAlarmReceiver();
	/**
	 * Kept so cancelTickAlarm cancels the same PendingIntent that setTickAlarm scheduled.
	 */
	protected PendingIntent tickPendIntent;
	private LoginSp loginSp;
	private DBHelper db;
	/**
	 * activitySp's "activity" key names the screen in front, isloginSp's "islogin" defaults to
	 * true when absent, and setsp, named by the current user type, holds the "help" flag that
	 * suppresses chat notifications.
	 */
	private SharedPreferences activitySp, isloginSp,setsp;
	private MyReceiver receiver;
	/**
	 * Each is incremented before its notification is built and shown as that notification's
	 * number.
	 */
	public static int messageCount=0,workCount=0;
	/**
	 * Describe the conversation the latest chat notification opens; they are reset to "" and -1
	 * whenever that notification points at the main screen.
	 */
	public static String senderId="";
	public static int classId=-1,messageType=-1;
	/**
	 * Every chat bean passed to setChatNotiType2 is appended here; its size is the unread count
	 * shown, and getGroup collapses it into conversations.
	 */
	public static ArrayList<ChatBean> chatBeans=new ArrayList<>();
	private ChatDB chatDB;
	private NotificationManager notificationManager;
	Notification notification;


	/**
	 * Mutates and returns the same bean, filling the local-user fields from the login info and
	 * resetting the send, delete and count fields; non-text content (contentType other than 1)
	 * gets ChatFileHeadUrl prefixed to the stored path.
	 */
	private ChatBean setChatBean(ChatBean chatBean){
		chatBean.setIsComMsg(0);
		if(chatBean.getContentType()!=1){
			chatBean.setContent(UrlTool.ChatFileHeadUrl+chatBean.getContent());
		}
		chatBean.setMyId(loginSp.getLoginInfo().getId());
		chatBean.setMyName(loginSp.getLoginInfo().getTrueName());
		chatBean.setMyUrl(loginSp.getLoginInfo().getUserIcon());
		chatBean.setMyType(loginSp.getLoginInfo().getUserType());
		chatBean.setSendType(0);
		chatBean.setDetelType(0);
		chatBean.setNum(1);
		if(chatBean.getMessageType()>5){
			chatBean.setIsScreen(0);
		}
		return chatBean;
	}

	/**
	 * A pushed chat with null or empty content is completed from the server before storing;
	 * otherwise it is stored and shown at once on the calling thread.
	 */
	private void setChatList(String content){
		System.out.println("沟通消息体："+content);
		final ChatBean bean= JsonUtil.parseJson(content,ChatBean.class);
		if(bean.getContent()==null||bean.getContent().equals("")){
			// getChatById does a blocking HTTP request, so it runs on its own thread; any
			// exception is only printed, and that chat is then neither stored nor shown.
			new Thread(){
				@Override
				public void run() {
					try{
						getChatById(bean.getMessageId(),bean.getMessageType(),bean);

					}catch (Exception e){
						e.printStackTrace();
					}}}.start();
		}else{
			setUI(bean);
		}
	}
	/**
	 * 沟通消息入库
	 * @param bean
	 */

	private void setUI(ChatBean bean){
		// Picks the table by messageType: 4 goes to the Tongzhi table, 5 to the Dan table, and any
		// other type to the Qun table. A messageId already stored for this user returns early, so
		// a repeated push is neither inserted nor notified twice.
		chatDB=new ChatDB(this);
			ChatBean chatBean=setChatBean(bean);
		if(chatBean.getMessageType()==4){
			// chatDB was opened above, so each early return closes it first.
			if (chatDB.getOneTongzhiChatCount(loginSp.getLoginInfo().getId(),chatBean.getMessageId())==1){
				chatDB.closeDB();
				return;
			}
			chatDB.insertTongzhiChatData(chatBean);
			chatDB.setTongzhiChatsNoDelete(chatBean.getMyId(),chatBean.getMessageType());
		}else if(chatBean.getMessageType()==5){
			if (chatDB.getOneDanChatCount(loginSp.getLoginInfo().getId(),chatBean.getMessageId())==1){
				chatDB.closeDB();
				return;
			}
			chatDB.insertDanChatData(chatBean);
			chatDB.setOneDanChatNoDelete(chatBean.getMyId(),chatBean.getSenderId());
		}else{
			if (chatDB.getOneQunChatCount(loginSp.getLoginInfo().getId(),chatBean.getMessageId())==1){
				chatDB.closeDB();
				return;
			}
			HomeDBHelper homeDBHelper=new HomeDBHelper(this);
			chatDB.insertQunChatData(chatBean);
			chatDB.setQunChatsNoDelete(chatBean.getMyId(),chatBean.getMessageType(),chatBean.getClassId());
			// The contact key joins class id and type, e.g. class 12 with type 6 gives "12_6", and
			// its isScreen flag is cleared.
			homeDBHelper.updateContactsIsScreen(chatBean.getMyId(),chatBean.getClassId()+"_"+chatBean.getMessageType(),0);
		}
		chatDB.closeDB();
		System.out.println("******************"+isloginSp.getBoolean("islogin", true));
		// When logged in, a main, informList or chatList screen gets a broadcast with that same
		// action name (the last two carry the bean as "chatData"); any other screen gets a
		// notification whose tap opens the conversation, unless "help" is set.
		if (isloginSp.getBoolean("islogin", true)==true) {
			if (activitySp.getString("activity", "").equals("main")) {
				Intent intent = new Intent("main");
				sendBroadcast(intent);
				System.out.println("处于主界面，广播更新沟通");
			}else if(activitySp.getString("activity", "").equals("informList")){
				Intent intent = new Intent("informList");
				intent.putExtra("chatData", chatBean);
				sendBroadcast(intent);
				System.out.println("处于通知页，广播更新沟通");
			}else if(activitySp.getString("activity", "").equals("chatList")){
				Intent intent = new Intent("chatList");
				intent.putExtra("chatData", chatBean);
				sendBroadcast(intent);
				System.out.println("处于单聊聊天页并且为当前用户，广播更新沟通");
			}else{
				if(!setsp.getBoolean("help",false)){
					setChatNotiType2(3, R.drawable.ic_launcher,chatBean,true);
				}
			}
		}else{
			// Not logged in: isOn false makes every chat notification open MainActivity.
			if(!setsp.getBoolean("help",false)) {
				setChatNotiType2(3, R.drawable.ic_launcher, chatBean,false);
			}
		}
	}

	/**
	 * 记录作业和家校消息
	 * @param cmd
	 */
	private void setWorkJiaxiao(String[] cmd){
		// cmd must hold at least five fields (type, code, id, classId, currId); fewer throws
		// ArrayIndexOutOfBoundsException before anything is stored.
		final MessageBean messageBean=new MessageBean();
		messageBean.setUserId(loginSp.getLoginInfo().getId());
		messageBean.setType(cmd[0]);
		messageBean.setCode(cmd[1]);
		messageBean.setId(cmd[2]);
		messageBean.setClassId(cmd[3]);
		messageBean.setCurrId(cmd[4]);
		messageBean.setFlag("0");
		db = new DBHelper(this);
		db.insertWorkJiaxiaoData(messageBean);
		db.closeDB();
		// Compared as strings, so child class 12 matches "12" but not "012"; records for other
		// classes are stored without refreshing any screen.
		if(messageBean.getClassId().equals(""+loginSp.getChildClass().getId())){
			setWorkJiaXiaoUi(messageBean);
		}

	}

	/**
	 * 获取消息内容
	 * @param cmd
	 */
	private void setMessageChat(final String[] cmd){
		// Same five leading fields as setWorkJiaxiao, with an optional sixth (objId) and seventh
		// (questionid); the body is fetched on a worker thread before storing.
		final MessageBean messageBean=new MessageBean();
		messageBean.setUserId(loginSp.getLoginInfo().getId());
		messageBean.setType(cmd[0]);
		messageBean.setCode(cmd[1]);
		messageBean.setId(cmd[2]);
		messageBean.setClassId(cmd[3]);
		messageBean.setCurrId(cmd[4]);
		if(cmd.length>=6){
			messageBean.setObjId(cmd[5]);
		}
		if(cmd.length>=7){
			messageBean.setQuestionid(cmd[6]);
		}
		messageBean.setFlag("0");
		new Thread(){
			@Override
			public void run() {
				try{
					getMessageById(messageBean.getId(),messageBean);

				}catch (Exception e){
					e.printStackTrace();
				}}}.start();

	}

	/**
	 * 消息更新界面
	 * @param messageBean
	 */
	private void setMessageUi(MessageBean messageBean){
		// Only refreshes screens through broadcasts; no notification is raised for these messages.
		if (isloginSp.getBoolean("islogin", true)) {
			if (activitySp.getString("activity", "").equals("main")) {
				Intent intent = new Intent("main");
				sendBroadcast(intent);
			}else if(activitySp.getString("activity", "").equals("message")) {
				Intent intent = new Intent("message");
				sendBroadcast(intent);
			}
		}
	}
	/**
	 * 作业或家校消息更新界面
	 * @param messageBean
	 */
	private void setWorkJiaXiaoUi(MessageBean messageBean){
		// The homework screen refreshes only for type 41 and the jiaxiao screen only for type 43;
		// onPushMessage sends only "41" or "43" here, so parseInt gets a number.
		if (isloginSp.getBoolean("islogin", true)) {
			if (activitySp.getString("activity", "").equals("main")) {
				Intent intent = new Intent("main");
				sendBroadcast(intent);
			}else if (activitySp.getString("activity", "").equals("homework")){
				if(Integer.parseInt(messageBean.getType())==41) {
					Intent intent = new Intent("homework");
					sendBroadcast(intent);
				}
			}else if(activitySp.getString("activity", "").equals("jiaxiao")) {
				if(Integer.parseInt(messageBean.getType())==43){
					Intent intent = new Intent("jiaxiao");
					sendBroadcast(intent);
				}

			}
		}
	}
	private void toast(String msg) {
		// 当前线程已有消息循环时直接显示，否则为其建立消息循环
		if (Looper.myLooper() != null) {
			ToastUtil.showLong(OnlineService.this, msg);
			return;
		}
		// Looper.loop keeps processing messages until this thread's looper quits, so on such a
		// thread the call returns only then.
		Looper.prepare();
		ToastUtil.showLong(OnlineService.this, msg);
		Looper.loop();
	}


	/**
	 * Returning null makes the service start-only; clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}



	@Override
	public void onCreate() {
		// The wake lock is created before resetClient because a running client may call
		// trySystemSleep, which releases it.
		this.setTickAlarm();
		activitySp = getSharedPreferences("activity", 0);
		isloginSp=getSharedPreferences("islogin",0);
		loginSp=LoginSp.getInstance(this);
		setsp=getSharedPreferences(MyApplication.currentUserType,0);
		notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may turn off.
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bangbanghui:OnlineService");
		resetClient();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("stopServiece");
		receiver=new MyReceiver();
		registerReceiver(receiver, intentFilter);
		super.onCreate();
		// From Android O a started background service must enter the foreground; id 2 is the
		// notification onDestroy cancels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new Notification.Builder(this, "OnlineService").build();
			startForeground(2, notification);
		}
	}


	/**
	 * A null intent, as a sticky restart may deliver, throws inside the try and is swallowed, so
	 * only setPkgsInfo runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			String cmd = intent.getStringExtra("CMD");
			if (cmd == null){
				cmd = "";
			}
			// TICK only takes the wake lock; the client releases it through trySystemSleep.
			if (cmd.equals("TICK")) {
				if (wakeLock != null && !wakeLock.isHeld()){
					wakeLock.acquire();
				}
			}


			// RESET rebuilds the client from the saved server settings while holding the wake
			// lock.
			if (cmd.equals("RESET")) {
				if (wakeLock != null && !wakeLock.isHeld()){
					wakeLock.acquire();
				}
				resetClient();
			}


			if (cmd.equals("TOAST")) {
				String text = intent.getStringExtra("TEXT");
				if(text != null && text.trim().length() != 0){
					toast(text);
				}

			}


		}catch(Exception e){

		}
		setPkgsInfo();

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Copies the client's packet counters into the default preferences as strings; without a
	 * client nothing is written.
	 */
	protected void setPkgsInfo(){
		if(myUdpClient == null){
			return;
		}
		long sent = myUdpClient.getSentPackets();
		long receive = myUdpClient.getReceivedPackets();
		SharedPreferences sp = this.getSharedPreferences(Params.DEFAULT_PRE_NAME, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(Params.SENT_PKGS, "" + sent);
		editor.putString(Params.RECEIVE_PKGS, "" + receive);
		editor.commit();
	}

	/**
	 * All four settings must be non-blank; if any is missing it returns at once, leaving the
	 * current client, if any, running. PUSH_PORT is only checked, never used.
	 */
	protected void resetClient(){

		SharedPreferences sp = this.getSharedPreferences(Params.DEFAULT_PRE_NAME, 0);

		String ip = sp.getString(Params.SERVER_IP, "");
		String portStr = sp.getString(Params.SERVER_PORT, "");
		String pushStr = sp.getString(Params.PUSH_PORT, "");
		String userName = sp.getString(Params.USER_NAME, "");

		if(ip == null  || ip.trim().length() == 0){// error
			return;
		}
		if(portStr == null  || portStr.trim().length() == 0){// error
			return;
		}
		if(pushStr == null  || pushStr.trim().length() == 0){// error
			return;
		}
		if(userName == null  || userName.trim().length() == 0){// error
			return;
		}


		if(myUdpClient != null){
			try{myUdpClient.stop();}catch(Exception e){}
		}
		try{
			// The uid is the MD5 bytes of the user name; a non-numeric port such as "abc" throws
			// NumberFormatException and ends in the toast after the old client has already been
			// stopped.
			myUdpClient = new MyUdpClient(appId,APkUtil.getVerCode(this),Util.md5Byte(userName),ip,Integer.parseInt(portStr));
			myUdpClient.setHeartbeatInterval(25);
			myUdpClient.start();
			SharedPreferences.Editor editor = sp.edit();
			// Counters restart at "0" so they match the new client's totals.
			editor.putString(Params.SENT_PKGS, "0");
			editor.putString(Params.RECEIVE_PKGS, "0");
			editor.commit();

		}catch(Exception e){
			toast("操作失败：" + e.getMessage());
		}

	}


	/**
	 * Releasing a lock that is not held throws, so the isHeld check guards both calls to this
	 * method.
	 */
	protected void tryReleaseWakeLock(){
		if(wakeLock != null && wakeLock.isHeld()){
			wakeLock.release();
		}

	}




	/**
	 * Repeating RTC_WAKEUP alarm that fires now and then every 50000 ms (50 s), broadcasting to
	 * TickAlarmReceiver; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a
	 * later onCreate replaces rather than adds an alarm.
	 */
	protected void setTickAlarm() {
		AlarmManager  mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this,TickAlarmReceiver.class);
		tickPendIntent = PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = System.currentTimeMillis();
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, 50000, tickPendIntent);
	}


	protected void cancelTickAlarm() {
		AlarmManager  mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(tickPendIntent);
	}
	/**
	 * Builds a legacy Notification through its public fields with lights, auto-cancel and all
	 * defaults; MainActivity targets get extra "code" 0.
	 */
	private void setMessageNotiType(int Notify_ID, int NotiType, Class cls,MessageBean bean) {

		messageCount++;

		Notification noti = new Notification();
		noti.flags |= Notification.FLAG_SHOW_LIGHTS;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.defaults=Notification.DEFAULT_ALL;
		noti.icon = NotiType;
		noti.when = System.currentTimeMillis();

		Intent it = new Intent(this, cls);
		if(cls==MainActivity.class){
			it.putExtra("code",0);
		}
		it.setAction(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);// 采用launch的活动栈
		PendingIntent.getActivity(this, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);

		noti.tickerText = "帮帮会";
		noti.number=messageCount;

		notificationManager.notify(Notify_ID, noti);
	}
	/**
	 * Same construction as setMessageNotiType, but counted with workCount.
	 */
	private void setWorkNotiType(int Notify_ID, int NotiType, Class cls,MessageBean bean) {

		workCount++;

		Notification noti = new Notification();
		noti.flags |= Notification.FLAG_SHOW_LIGHTS;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.defaults=Notification.DEFAULT_ALL;
		noti.icon = NotiType;
		noti.when = System.currentTimeMillis();
		Intent it = new Intent(this, cls);
		if(cls==MainActivity.class){
			it.putExtra("code",0);
		}
		it.setAction(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent.getActivity(this, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);

		noti.tickerText = "帮帮会";
		noti.number=workCount;

		notificationManager.notify(Notify_ID, noti);
	}

	/**
	 * getGroup collapses the backlog into one entry per conversation. Several conversations give a
	 * summary, e.g. two Dan beans from sender A and one type-6 bean for class 12 yield 2 contacts
	 * and 3 messages. A single conversation shows its own title and text.
	 */
	private void setChatNotiType2(int Notify_ID, int NotiType, ChatBean  chatBean,boolean isOn) {
		chatBeans.add(chatBean);
		ArrayList<ChatBean> list=getGroup(chatBeans);
		// Label kept for contentType 2; type 1 shows the text itself and any other type the
		// picture label.
		String content="[语音]";
		if (isOn){
			if (list.size()>1){
				senderId="";
				classId=-1;
				messageType=-1;
				int personNum=list.size();
				int messageNum=chatBeans.size();
				toChatNotify(Notify_ID, NotiType, MainActivity.class, "帮帮会",
						personNum+"个联系人给你发来"+messageNum+"条消息",chatBean);
			}else{
				// Recorded so other code can tell which conversation the notification opens.
				messageType=list.get(0).getMessageType();
				if (list.get(0).getMessageType()==4){
					int num=chatBeans.size();
					toChatNotify(Notify_ID, NotiType, InformListActivity.class, "帮帮会",
							"您有"+num+"未读的班级通知",chatBean);
				}else if(list.get(0).getMessageType()==5){
					senderId=list.get(0).getSenderId();
					if (chatBean.getContentType()==1){
						content=chatBean.getContent();
					}else if(chatBean.getContentType()!=2){
						content="[图片]";
					}
					String title=chatBean.getTitle();
					int num=chatBeans.size();
					toChatNotify(Notify_ID, NotiType, ChatListActivity.class, title,
							content+"("+num+"条未读)",chatBean);
				}else{
					classId=list.get(0).getClassId();

					if (chatBean.getContentType()==1){
						content=chatBean.getContent();
					}else if(chatBean.getContentType()!=2){
						content="[图片]";
					}
					String title=chatBean.getTitle();
					String name=chatBean.getSenderName();
					int num=chatBeans.size();
					toChatNotify(Notify_ID, NotiType, ChatListActivity.class, title,
							name+":"+content+"("+num+"条未读)",chatBean);
				}
			}
		}else{
			// With isOn false the same texts are produced but every tap opens MainActivity, so the
			// tracking fields are cleared.
			senderId="";
			classId=-1;
			messageType=-1;
			if (list.size()>1){
				int personNum=list.size();
				int messageNum=chatBeans.size();
				toChatNotify(Notify_ID, NotiType, MainActivity.class, "帮帮会",
						personNum+"个联系人给你发来"+messageNum+"条消息",chatBean);
			}else{
				if (list.get(0).getMessageType()==4){
					int num=chatBeans.size();
					toChatNotify(Notify_ID, NotiType, MainActivity.class, "帮帮会",
							"您有"+num+"未读的班级通知",chatBean);
				}else if(list.get(0).getMessageType()==5){
					if (chatBean.getContentType()==1){
						content=chatBean.getContent();
					}else if(chatBean.getContentType()!=2){
						content="[图片]";
					}
					String title=chatBean.getTitle();
					int num=chatBeans.size();
					toChatNotify(Notify_ID, NotiType, MainActivity.class, title,
							content+"("+num+"条未读)",chatBean);
				}else{
					if (chatBean.getContentType()==1){
						content=chatBean.getContent();
					}else if(chatBean.getContentType()!=2){
						content="[图片]";
					}
					String title=chatBean.getTitle();
					String name=chatBean.getSenderName();
					int num=chatBeans.size();
					toChatNotify(Notify_ID, NotiType, MainActivity.class, title,
							name+":"+content+"("+num+"条未读)",chatBean);
				}
			}
		}

	}

	/**
	 * All type-4 beans collapse into one entry (the last seen), type-5 beans are deduplicated by
	 * sender, and types 6 to 9 each by class id separately, so class 12 under types 6 and 7 counts
	 * twice; other types are dropped. Order is Tongzhi, Dan, then 6 to 9.
	 */
	private ArrayList<ChatBean> getGroup(List<ChatBean> datas){
		ArrayList<ChatBean> list=new ArrayList<>();
		ArrayList<ChatBean> danList=new ArrayList<>();
		ArrayList<ChatBean> qun6List=new ArrayList<>();
		ArrayList<ChatBean> qun7List=new ArrayList<>();
		ArrayList<ChatBean> qun8List=new ArrayList<>();
		ArrayList<ChatBean> qun9List=new ArrayList<>();
		ChatBean tongzhi=null;
		for (int i=0;i<datas.size();i++){
			if (datas.get(i).getMessageType()==4){
				tongzhi=datas.get(i);
			}else if (datas.get(i).getMessageType()==5){
				danList.add(datas.get(i));
			}else if (datas.get(i).getMessageType()==6){
				qun6List.add(datas.get(i));
			}else if (datas.get(i).getMessageType()==7){
				qun7List.add(datas.get(i));
			}else if (datas.get(i).getMessageType()==8){
				qun8List.add(datas.get(i));
			}else if (datas.get(i).getMessageType()==9){
				qun9List.add(datas.get(i));
			}
		}
		if (tongzhi!=null){
			list.add(tongzhi);
		}
		if (danList.size()>0){
			list.addAll(removeDuplicateWithOrder(danList,5));
		}
		if (qun6List.size()>0){
			list.addAll(removeDuplicateWithOrder(qun6List,6));
		}
		if (qun7List.size()>0){
			list.addAll(removeDuplicateWithOrder(qun7List,7));
		}
		if (qun8List.size()>0){
			list.addAll(removeDuplicateWithOrder(qun8List,8));
		}
		if (qun9List.size()>0){
			list.addAll(removeDuplicateWithOrder(qun9List,9));
		}
		return list;

	}

	/**
	 * Keeps the first bean of each key and removes later ones in place, scanning j downward so
	 * removals never shift unchecked indices. Trace for senders [A,B,A,C,B]: i=0 removes index 2,
	 * i=1 removes the last B, leaving [A,B,C].
	 */
	private ArrayList<ChatBean> removeDuplicateWithOrder(
			ArrayList<ChatBean> list,int messageType) {
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (messageType==5){
					if (list.get(j).getSenderId().equals(list.get(i).getSenderId())) {
						list.remove(j);
					}
				}else {
					if (list.get(j).getClassId()==(list.get(i).getClassId())) {
						list.remove(j);
					}
				}
			}
		}
		return list;
	}

	/**
	 * ChatListActivity gets class id, type, title and isScreen 0, and for type 5 also a contact
	 * whose user id joins class and sender, e.g. "12_345"; MainActivity gets "code" 1. Request
	 * code 0 with FLAG_UPDATE_CURRENT and a shared Notify_ID mean each chat notification replaces
	 * the previous one and its extras.
	 */
	private void toChatNotify(int Notify_ID, int NotiType, Class cls,
							  String title, String content, ChatBean chatBean) {
		Intent it = new Intent(this, cls);
		if(cls==ChatListActivity.class){
			it.putExtra("classId",chatBean.getClassId());
			it.putExtra("messageType",chatBean.getMessageType());
			it.putExtra("title",chatBean.getTitle());
			it.putExtra("isScreen", 0);
			if(chatBean.getMessageType()==5){
				ContactsBean bean=new ContactsBean();
				bean.setUserIcon(chatBean.getSenderUrl());
				bean.setUserId(chatBean.getClassId()+"_"+chatBean.getSenderId());
				bean.setUsername(chatBean.getSenderName());
				bean.setClassId(chatBean.getClassId());
				it.putExtra("contactsBean",bean);
			}
		}else if(cls==MainActivity.class){
			it.putExtra("code",1);

		}
		PendingIntent pt = PendingIntent.getActivity(this, 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT);
		it.setAction(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		Notification noti = new Notification.Builder(this)
				.setContentTitle(title)
				.setContentText(content)
				.setSmallIcon(R.drawable.ic_not)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
				.setTicker("帮帮会")
				.setDefaults(Notification.DEFAULT_SOUND)//设置为默认的声音
				.setAutoCancel(true)
				.setContentIntent(pt)
				.build();
		notificationManager.notify(Notify_ID, noti);
	}



	/**
	 * Cancels by id only, so notifications under other ids remain.
	 */
	protected void cancelNotifyRunning(int id){
		NotificationManager  mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE );
		mgr.cancel(id);
	}

	/**
	 * Undoes onCreate: stops the client, cancels the alarm, removes notifications 1 and 2, frees
	 * the wake lock and unregisters the receiver; chat notification 3 stays visible.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(myUdpClient != null){
			try{
				System.out.println("^^^^^^^^^^^^^^myUdpClient.stop()");
				myUdpClient.stop();
			}catch(Exception e){}
		}
		cancelTickAlarm();
		cancelNotifyRunning(1);
		cancelNotifyRunning(2);
		tryReleaseWakeLock();
		unregisterReceiver(receiver);

	}//end onDestroy


	/**
	 * Only content, type, audio length, time and sender come from the server copy; ids, message
	 * type, class and title stay from the push.
	 */
	private ChatBean updateChatBean(ChatBean target,ChatBean source){
		target.setContent(source.getContent());
		target.setContentType(source.getContentType());
		target.setAudioLength(source.getAudioLength());
		target.setTime(source.getTime());
		target.setSenderId(source.getSenderId());
		return target;
	}
	/**
	 * Blocking GET with session id, message id and type; only result 1 stores and shows the merged
	 * bean, on this worker thread; any other result drops the message silently.
	 */
	private void getChatById(int messageId, int messageType,ChatBean data) throws Exception {
		String JSID=loginSp.getLoginInfo().getJsessionId();

		HashMap<String,String> map=new HashMap<>();
		map.put("jsessionId",JSID);
		map.put("messageId",""+messageId);
		map.put("messageType",""+messageType);

		String jsonStr=getContent(UrlTool.getUrl(UrlTool.GetChatById,map));

		System.out.println("&&&&&&&&&&&&&&"+jsonStr);
		ChatIdBean bean=JsonUtil.parseJson(jsonStr.toString(),ChatIdBean.class);

		if(bean.getResult()==1){
			data=updateChatBean(data,bean.getData());
			setUI(data);
		}

	}

	/**
	 * Blocking GET by message id; when data is present it is converted by JsonUtil into the string
	 * kept through setJson, stored, and screens refresh only for the child's current class.
	 */
	private void getMessageById(String messageId,MessageBean bean) throws Exception {
		String JSID=loginSp.getLoginInfo().getJsessionId();

		HashMap<String,String> map=new HashMap<>();
		map.put("jsessionId",JSID);
		map.put("messageId",""+messageId);


		String jsonStr=getContent(UrlTool.getUrl(UrlTool.GetMessageById,map));

		System.out.println("&&&&&&&&&&&&&&"+jsonStr);
		ProblemBean2 bean2=JsonUtil.parseJson(jsonStr,ProblemBean2.class);

        ProblemRequstBodyBean  data=bean2.getData();
		if(data!=null){
			String bodyBean=JsonUtil.parseJson(data,ProblemRequstBodyBean.class);
			bean.setJson(bodyBean);

			db = new DBHelper(this);
			db.insertMessageData(bean);
			db.closeDB();
			if(bean.getClassId().equals(""+loginSp.getChildClass().getId())){
				setMessageUi(bean);
			}
		}

	}
	/**
	 * Connect and read timeouts are both 7000 ms. The body is read as UTF-8 line by line with "\n"
	 * after every line, so "a" returns "a\n"; a response without an entity returns "".
	 */
	public static String getContent(String url) throws Exception{
		// 查询参数含会话id，不写入日志
		int queryStart = url == null ? -1 : url.indexOf('?');
		Log.e("test", "url:" + (queryStart < 0 ? url : url.substring(0, queryStart)));

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		//设置超时连接时间7秒
		HttpParams httpParams = client.getParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, 7000);

		HttpConnectionParams.setSoTimeout(httpParams, 7000);

		HttpGet httpGet = new HttpGet(url);

		HttpEntity entity = client.execute(httpGet).getEntity();

		if (entity != null) {

			InputStreamReader inReader = new InputStreamReader(
					entity.getContent(), "UTF-8");

			BufferedReader bufReader = new BufferedReader(inReader, 8192);

			String line = null;

			while (null != (line = bufReader.readLine())) {
				builder.append(line + "\n");
			}
			bufReader.close();
			inReader.close();
		}

		return  builder.toString();
	}

	/**
	 * Binds the push library's callbacks to this service's network check, wake lock and message
	 * routing.
	 */
	public class MyUdpClient extends UDPClientBase{


		public MyUdpClient(int appid, int clientVer, byte[] uid, String serverIp, int serverPort) throws Exception{
			super(appid,clientVer,uid,serverIp,serverPort);
		}
		@Override
		public boolean hasNetworkConnection(){
			return Util.hasNetwork(OnlineService.this);
		}


		/**
		 * Called by the library when it may let the device sleep; releases the lock taken for TICK
		 * or RESET.
		 */
		@Override
		public void trySystemSleep() {
			tryReleaseWakeLock();
		}


		/**
		 * Only command 32 is decoded, reading getContentLength bytes from offset 21 as UTF-8,
		 * falling back to Util.convert from offset 5. Packet counters are saved after every
		 * non-empty message of any command.
		 */
		@Override
		public void onPushMessage(Message msg) {
			if(msg == null){
				return;
			}
			if(msg.getData() == null || msg.getData().length == 0){
				return;
			}

			String s = null;
			if(msg.getCmd() == 32){
				try{
					s = new String(msg.getData(), 21, msg.getContentLength(), "UTF-8");
				}catch(Exception e){
					s = Util.convert(msg.getData(),5,msg.getContentLength());
					e.printStackTrace();
				}
				System.out.println("================消息体："+s);
				String[] st=s.split("#");
				// "4" is one character plus '#', so substring(2) leaves the JSON, e.g. "4#{...}"
				// becomes "{...}".
				if (st[0].equals("4")){
					setChatList(s.substring(2));
				}else if(st[0].equals("41")||st[0].equals("43")){
					setWorkJiaxiao(st);
				}else{
					setMessageChat(st);
				}
			}
			setPkgsInfo();
		}
	}
	/**
	 * Listens for the "stopServiece" action registered in onCreate; stopSelf leads to onDestroy,
	 * which unregisters this receiver.
	 */
	class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("stopServiece".equals(intent.getAction())){
				System.out.println("^^^^^^^^^^^^^^stopServiece");
				stopSelf();
			}
		}
	}

}//end class
