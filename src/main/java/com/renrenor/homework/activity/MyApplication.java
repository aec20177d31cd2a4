/*
 * Holds process-wide static state: the application instance and context, login info, and the
 * storage paths. onCreate configures the image loader and picks the storage root. It uses external
 * storage when Utility.isSDcardOK() passes and the internal files directory otherwise, then
 * recomputes the derived paths and creates the image, audio, cached image and download
 * directories. Static helpers return the context, the instance and a shared TimedReminder, read
 * the Wi-Fi MAC address, and append text to an error log.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.tools.TimedReminder;
import com.renrenor.homework.tools.Utility;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.ta.TAApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class MyApplication extends TAApplication {
	/**
	 * current login user type
	 */
	public static String currentUserType = "noneUser";
	private static Context appContext;
	private static MyApplication app;

	/**
	 * user information
	 */
	public static LoginInfo loginInfo ;

	/**
	 * These initial values assume external storage; onCreate recomputes all of them except
	 * logPath.
	 */
	public static String app_root = Environment.getExternalStorageDirectory() + "/Edustart/";
	public static String app_img = app_root+"img/";
	/**
	 * Stays null until onCreate sets it, and that directory is not created there.
	 */
	public static String app_fileException = null;
	public static String cache_root = app_root+"cache/";
	public static String cache_fileaudio = cache_root+"audio/";
	public static String cache_filedown = cache_root+"download/";
	public static String cache_fileimg = cache_root+"img/";

	/**
	 * 错误日志到本地sd卡
	 * 文件路径及名称
	 */
	public static String logPath = app_root + "error.log";

	private static TimedReminder timedReminder = null;
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		MyApplication.appContext = getApplicationContext();		
		// The loader configuration does not use the storage paths, so it can run before they are
		// chosen.
		initImageLoader();
		if(Utility.isSDcardOK()) {
			app_root = Environment.getExternalStorageDirectory() + "/Edustart/";
		}else {
			app_root = getFilesDir().getAbsolutePath() + "/Edustart/";
		}
		app_img = app_root+"img/";
		app_fileException = app_root+"Exception/";
		cache_root = app_root+"cache/";
		cache_fileaudio = cache_root+"audio/";
		cache_filedown = cache_root+"download/";
		cache_fileimg = cache_root+"img/";
		File file_img = new File(app_img);
		File file_audio = new File(cache_fileaudio);
		File file_cache_img = new File(cache_fileimg);
		File file_cache_down = new File(cache_filedown);
		// mkdirs also creates missing parents, so app_root and cache_root exist afterwards too.
		if(!file_img.exists())
			file_img.mkdirs();
		if(!file_audio.exists())
			file_audio.mkdirs();
		if(!file_cache_img.exists())
			file_cache_img.mkdirs();
		if(!file_cache_down.exists())
			file_cache_down.mkdirs();
	}


	public static Context getAppContext() {
		return appContext;
	}


	/**
	 * 获取全局变量
	 * @return
	 */
	public static MyApplication getInstance() {
		return app;
	}

	@SuppressWarnings("deprecation")
	private void initImageLoader() {
		// Caps memory use at 2*1024*1024 = 2,097,152 bytes and disk use at 52,428,800 bytes or 100
		// files. LIFO serves the newest request first, and downloads use a 5000 ms connect timeout
		// and a 30000 ms read timeout.
		ImageLoaderConfiguration config =
				new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(480, 800)// max width, max hight
				// bitmap ober processor threads for deeling.
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				// can denote the same bitmap object in different size.
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))// unit:b.2M.New early of frequency.
				.diskCacheFileCount(100)// how much file that can cache in disks.
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(this,5*1000,30*1000))
				.writeDebugLogs()
				.build();

		ImageLoader.getInstance().init(config);
	}

	/**
	 * 
	 * 获取本机的mac地址
	 * @param context
	 * @return
	 * string
	 */
	public static String getLocalMacAddressFromWifiInfo(Context context){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo winfo = wifi.getConnectionInfo();
		// Returns whatever the current Wi-Fi connection info reports, without any checks.
		String mac = winfo.getMacAddress();
		
		return mac;
	}
	
	/**
	 * 获取计时提醒控件单例
	 * @return
	 */
	public static TimedReminder getTimedReminder(){
		if(timedReminder==null){
			// Fetched once and then returned from the static field on later calls.
			timedReminder = TimedReminder.getInstance();
		}
		return timedReminder;
	}
	
	/**
	 * 存储错误日志到本地sd卡
	 * @param ex
	 */
	public static void writeErrorLogToFile(String ex){
		FileWriter fw;
		try {
			// Append mode adds each call's text to the end of the file. Closing bw also closes fw,
			// and failures only print a stack trace.
			fw = new FileWriter(logPath,true);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(ex);
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 三方intent
	 */
	public static Intent huYanIntent = null;
	
	
	
	/**
	 * onResume时执行移动accountId的接口回调
	 */
	public interface OnMoveListenter {
		
		public void move(String accountId);
	}
}
