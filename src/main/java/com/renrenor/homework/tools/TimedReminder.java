/*
 * A singleton that runs only when the logged-in user's "dingShiTiXingSwitch" flag is on. It then
 * registers the reminder action through BroadcastReceiverHelper and schedules a local broadcast
 * every 30 minutes on one shared background thread. Calling start again while a future is held
 * does nothing. cancelTimedReminder unregisters the receiver and drops the future, which lets a
 * later start schedule again.
 */
package com.renrenor.homework.tools;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.receiver.BroadcastReceiverHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimedReminder {

	//定时广播静态变量
	private final static String actionStr = "com.renrenor.homework.action.HUYANTIXING";
	private static BroadcastReceiverHelper helper = null;
	/**
	 * Static and single-threaded, so every scheduled task runs on the same thread for the life of
	 * the class.
	 */
	private static ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
	private static ScheduledFuture scheduledFuture = null;
	private static TimedReminder timedReminder = null;

	public static TimedReminder getInstance() {
		Log.d("TimedReminder"," getIntance 开始执行");
		if(timedReminder == null) {
			timedReminder = new TimedReminder();
			Log.d("TimedReminder","进行了一次实例化");
		}
		return timedReminder;
	}

	private TimedReminder() {
	}
	//开始定时任务
	public void startTimedReminder(){
		Log.d("TimedReminder","startTimedReminder 开始定时任务");
		if(!getTimedReminderConfig()){
			//没有监听护眼提醒
			return;
		}
		if(helper == null){
			helper = new BroadcastReceiverHelper(MyApplication.getAppContext());
		}
		// A null future means nothing is scheduled yet; this keeps a second start from adding a
		// duplicate task.
		if(scheduledFuture == null){
			//初始化定时器
			helper.registerAction(actionStr);

			Runnable task = new Runnable(){

				@Override
				public void run() {
					//发送广播
					Intent intent = new Intent(actionStr);
					intent.setComponent(new ComponentName("com.renrenor.homework.receiver",
							"com.renrenor.homework.receiver.HuYanTiXingReceiver"));
					intent.setClassName("com.renrenor.homework.receiver", "com.renrenor.homework.receiver.HuYanTiXingReceiver");
					LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
					Log.d("TimedReminder","ScheduledExecutorService sendBroadcast 进行了一次广播");
				}
			};
			//循环间隔30分钟
			scheduledFuture = scheduledExecutor.scheduleAtFixedRate(task,30,30,TimeUnit.MINUTES);
		}
	}
	//关闭定时广播
	public void cancelTimedReminder(){
		Log.d("TimedReminder","cancelTimedReminder 取消定时任务");
		if(helper!=null){
			helper.unregisterReceiver();
		}
		if(scheduledFuture!=null){
			// cancel(true) also interrupts a broadcast that is in progress.
			scheduledFuture.cancel(true);
			scheduledFuture=null;
		}
	}

	//获得护眼定时提醒的配置,默认为false
	public static   boolean getTimedReminderConfig() {
		boolean returnValue = false;
		if (MyApplication.getInstance().loginInfo != null) {
			returnValue = MyApplication.getAppContext().getSharedPreferences(Utils.convertLowerCaseUserId(MyApplication.getInstance().loginInfo.getId()), 0).getBoolean("dingShiTiXingSwitch", false);
		}
		return returnValue;
	}
}
