/*
 * Lists attachments with a file-type icon, size, uploader name and a download button whose label
 * and tap action follow the download handler registered for the attachment's path. The constructor
 * hooks a callback into the download manager that calls notifyDataSetChanged on each download
 * event, so every refresh reruns getView, which re-reads each row's handler state. Rows from the
 * same uploader are grouped by toggling two divider views after comparing each row's user id with
 * the previous row's. Tapping a row starts, resumes, retries or opens a download, with a network
 * check before any transfer.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.bean.AttDtailsBean;
import com.renrenor.homework.tools.MyIntent;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Utils;
import com.ta.util.download.DownLoadCallback;
import com.ta.util.download.FuJianDownloadManager;
import com.ta.util.http.FileHttpResponseHandler;
import com.ta.util.http.FileHttpResponseHandler.HandleState;
import com.ta.util.netstate.TANetWorkUtil;
import com.ta.util.netstate.TANetWorkUtil.netType;

public class TeacherAttAdapter extends BaseListAdapter<AttDtailsBean> {
	/**
	 * Label passed to the download manager as the first text argument of each new download task.
	 */
	String curriculumName = "附件";
	private FuJianDownloadManager downloadManager;
	/**
	 * User ids carried between steps of getView: previewChar is the row above, currentChar this
	 * row.
	 */
	private String currentChar;
	private String previewChar;

	public TeacherAttAdapter(Activity context) {
		super(context);
		downloadManager = FuJianDownloadManager.getDownloadManager();
		
		
		// Every event refreshes the whole list, so the percentages and state labels that getView
		// draws stay in step with the download handlers.
		downloadManager.setDownLoadCallback(new DownLoadCallback() {
			@Override
			public void onSuccess(String path) {
				ToastUtil.show( mContext, "下载完成");
				notifyDataSetChanged();
			}
			// 下载中
			@Override
			public void onLoading(String path, long progress, long total,
					long speed) {
				super.onLoading(path, progress, total, speed);
				// 暂停和开始都要更新进度
				notifyDataSetChanged();
			}
			// 开始下载
			@Override
			public void onStart() {
				super.onStart();
				notifyDataSetChanged();
			}
			// 添加下载
			@Override
			public void onAdd(String path, Boolean isSuccess) {
				super.onAdd(path, isSuccess);
				// 添加成功,更新
				notifyDataSetChanged();
			}
			// 暂停下载
			@Override
			public void onPause(String path) {
				super.onPause(path);
				notifyDataSetChanged();
			}
			// 继续下载
			@Override
			public void onContinue(String path) {
				super.onContinue(path);
				notifyDataSetChanged();
			}
			// 下载失败
			@Override
			public void onFailure(String path, String message) {
				super.onFailure(path, message);
				notifyDataSetChanged();
			}
			// 下载最终结束
			@Override
			public void onFinish(String path) {
				super.onFinish(path);
				notifyDataSetChanged();
			}
			// 停止下载
			@Override
			public void onStop() {
				super.onStop();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		if(view == null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.item_ziyuan,null );
			// The holder is built only for a freshly inflated row; recycled rows reuse the one
			// stored in their tag.
			holder = new ViewHolder();
			holder.ly = view.findViewById(R.id.item_pop_ly2);
			holder.nameTv = (TextView) view.findViewById(R.id.item_pop_name);
			holder.stateTv = (TextView) view.findViewById(R.id.item_pop_state);
			holder.sizeTv = (TextView) view.findViewById(R.id.item_pop_size);
			holder.usernameTv = (TextView) view.findViewById(R.id.item_pop_username);
			holder.v1 = view.findViewById(R.id.item_pop_v1);
			holder.v2 = view.findViewById(R.id.item_pop_v2);
			holder.iv = (ImageView) view.findViewById(R.id.item_pop_headimg);
			view.setTag(holder);
		}

		final AttDtailsBean courseware = mList.get(position);
		holder = (ViewHolder) view.getTag();
		holder.usernameTv.setVisibility(View.VISIBLE);
		holder.nameTv.setText(courseware.getTitle());
		holder.sizeTv.setText("文件大小："+Utils.convertFileSize(courseware.getFileSize()));
		
		// The icon comes from the first ending array, in this order, that the title ends with; web
		// text, audio, video and unmatched types share the generic icon. An empty title leaves the
		// icon as it was.
		if(!TextUtils.isEmpty(courseware.getTitle()))
		{
			if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingImage)))
			{
				holder.iv.setImageResource(R.drawable.png);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingWebText)))
			{
				holder.iv.setImageResource(R.drawable.other);
	    	}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingPackage)))
			{
				holder.iv.setImageResource(R.drawable.rar);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingAudio)))
			{
				holder.iv.setImageResource(R.drawable.other);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingVideo)))
			{
				holder.iv.setImageResource(R.drawable.other);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingText)))
			{
				holder.iv.setImageResource(R.drawable.txt);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingPdf)))
			{
				holder.iv.setImageResource(R.drawable.pdf);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingWord)))
			{
				holder.iv.setImageResource(R.drawable.word);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingExcel)))
			{
				holder.iv.setImageResource(R.drawable.xls);
			}else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingPPT)))
			{
				holder.iv.setImageResource(R.drawable.ppt);
			}else
			{
				holder.iv.setImageResource(R.drawable.other);
			}
		}
		
		
		holder.usernameTv.setText(courseware.getUserName());

		// Row 0 compares against an empty string, so a non-empty user id there starts a new group.
		if(position-1>=0){
			if(mList.get(position-1)!=null){
				previewChar = mList.get(position-1).getUserId();
			}
		}else{
			previewChar = "";
		}
		if(courseware!=null){
			currentChar = courseware.getUserId();
		}
		// Worked through for user ids A, A, B: row 0 differs from "" so v1 and v2 show; row 1
		// matches A so only v2 shows; row 2 differs from A and is the last row, so only v1 shows.
		if(!currentChar.equals(previewChar)){
			if(position==mList.size()-1){
				holder.v2.setVisibility(View.GONE);
				holder.v1.setVisibility(View.VISIBLE);
			}else{
				holder.v2.setVisibility(View.VISIBLE);
				holder.v1.setVisibility(View.VISIBLE);
			}
		}else{
			holder.v2.setVisibility(View.VISIBLE);
			holder.v1.setVisibility(View.GONE);
		}
		
		final String url = courseware.getPath();
		// A null handler means no download task exists yet for this path; otherwise the handler's
		// state picks the label and the tap action.
		final FileHttpResponseHandler handler = downloadManager.getHandler(url);
		if(handler!=null){
			// Cleared first because the row view is recycled; the downloading and waiting states
			// set no new listener, so taps on them do nothing.
			holder.ly.setOnClickListener(null);

			if(handler.getHandlerState() == HandleState.downloading){//下载中
				// A zero total size is shown as 0% so the percentage never divides by zero;
				// otherwise e.g. 512 of 2048 gives 25%.
				if(handler.getTotalSize() == 0){
					holder.stateTv.setText("0%");
				}else{
					holder.stateTv.setText(handler.getDownloadSize()*100/handler.getTotalSize()+"%");
				}
			}

			if(handler.getHandlerState() == HandleState.pause){//暂停
				holder.stateTv.setText("已暂停");
				holder.ly.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Network gate shared by resume, retry and new download: it passes on
						// wifi, or on another connection when the "wifi" flag in the current user
						// type's preferences file is true (default false); with no network or a
						// disallowed mobile connection it toasts and stops.
						netType n = TANetWorkUtil.getAPNType(mContext);// 获取网络状态
						boolean b = mContext.getSharedPreferences( MyApplication.currentUserType,Context.MODE_PRIVATE).getBoolean("wifi", false);// 非wifi网络下是否允许下载
						if(n!=netType.wifi && (n == netType.noneNet ||(!b))){
							if(n==netType.noneNet){
								ToastUtil.show( mContext, "无网络连接 ");
							}else{
								ToastUtil.show( mContext, "当前网络不是wifi");
							}
							return;
						}
						// Paused tasks resume through the existing handler keyed by the url.
						downloadManager.continueHandler(url);
					}
				});
			}

			if(handler.getHandlerState() == HandleState.success){//成功
				holder.stateTv.setText("已下载");
				holder.ly.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The file name's ending chooses how goIntent opens the downloaded
							// file; an exception from any chooser lands here and is reported as no
							// app found.
							goIntent(handler.getFile().getName(),handler.getFile().getAbsolutePath());
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.show( mContext, "没找到可浏览该课件的应用");
						}
					}
				});
			}

			if(handler.getHandlerState() == HandleState.waiting){//等待
				holder.stateTv.setText("等待中");
			}

			if(handler.getHandlerState() == HandleState.fail){//失败
				holder.stateTv.setText("失败");
				holder.ly.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						netType n = TANetWorkUtil.getAPNType(mContext);// 获取网络状态
						boolean b = mContext.getSharedPreferences( MyApplication.currentUserType,Context.MODE_PRIVATE).getBoolean("wifi", false);// 非wifi网络下是否允许下载
						if(n!=netType.wifi && (n == netType.noneNet ||(!b))){
							if(n==netType.noneNet){
								ToastUtil.show( mContext, "无网络连接 ");
							}else{
								ToastUtil.show( mContext, "当前网络不是wifi");
							}
							return;
						}
						// Failed tasks are retried by continuing the existing handler rather than
						// adding a new one.
						downloadManager.continueHandler(url);
					}
				});
			}

		}else{
			holder.stateTv.setText("下载");
			holder.ly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					netType n = TANetWorkUtil.getAPNType(mContext);// 获取网络状态
					boolean b = mContext.getSharedPreferences( MyApplication.currentUserType,Context.MODE_PRIVATE).getBoolean("wifi", false);// 非wifi网络下是否允许下载
					if(n!=netType.wifi && (n == netType.noneNet ||(!b))){
						if(n==netType.noneNet){
							ToastUtil.show( mContext, "无网络连接 ");
						}else{
							ToastUtil.show( mContext, "当前网络不是wifi");
						}
						return;
					}
					// New tasks are refused once the manager holds 100 handlers, and also for an
					// empty path or a path that already has a handler.
					if(downloadManager.getTotalhandlerCount()>=100){//最多只能添加一百个任务
						ToastUtil.show( mContext, "任务列表已满");
						return;
					}
					if(TextUtils.isEmpty(url) || downloadManager.hasHandler(url)){ //地址为空或者 任务中已经存在 这个地址
						ToastUtil.show( mContext, "任务中存在这个任务,或者任务不满足要求");
						return;
					}
					// Registers the task under the attachment id and title; progress then arrives
					// through the constructor's callback.
					downloadManager.addHandler( 0, curriculumName, courseware.getId(),courseware.getTitle(), url);
				}
			});
		}

		return view;
	}
	/**
	 * Case-sensitive suffix test; returns true on the first matching ending and false for an empty
	 * array.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}
	/**
	 * Maps the file ending to an intent builder in the same order as the icon choice in getView;
	 * package endings open through the apk intent. Anything unmatched is tried as a generic view
	 * of the parsed path, and a failure there is caught here and toasted.
	 */
	private void goIntent(String aEnd,String path){
		
		if (checkEndsWithInStringArray(aEnd,
				mContext.getResources().getStringArray(
						R.array.fileEndingImage))) {
			Intent intent = MyIntent.getImageFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingWebText))) {
			Intent intent = MyIntent.getHtmlFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingPackage))) {
			Intent intent = MyIntent.getApkFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingAudio))) {
			Intent intent = MyIntent.getAudioFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingVideo))) {
			Intent intent = MyIntent.getVideoFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingText))) {
			Intent intent = MyIntent.getTextFileIntent(path, true);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingPdf))) {
			Intent intent = MyIntent.getPdfFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingWord))) {
			Intent intent = MyIntent.getWordFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd, mContext
				.getResources().getStringArray(
						R.array.fileEndingExcel))) {
			Intent intent = MyIntent.getExcelFileIntent(path);
			mContext.startActivity(intent);

		} else if (checkEndsWithInStringArray(aEnd , mContext
				.getResources().getStringArray( 
						R.array.fileEndingPPT))) {
			Intent intent = MyIntent.getPptFileIntent(path);
			mContext.startActivity(intent);

		} else {
			 try {
				 Uri url = Uri.parse(path);
				 Intent intent = new Intent(Intent.ACTION_VIEW,url);
				 mContext.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				 ToastUtil.show( mContext, "暂不支持该课件的查看" );
			} 
		}
	}
	/**
	 * Cached child views of one row, kept in the row's tag; ly is the tap target and v1, v2 are
	 * the group dividers.
	 */
	class ViewHolder{
		ImageView iv;
		TextView nameTv;
		TextView stateTv;
		TextView usernameTv;
		TextView sizeTv;
		View ly;
		View v1;
		View v2;
	}
}
