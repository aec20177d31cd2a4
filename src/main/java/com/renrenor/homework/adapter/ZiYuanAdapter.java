/*
 * List adapter that renders resource items as rows showing name, file size, an icon chosen by
 * title suffix, and a download-state label read from the download manager. The constructor
 * registers a callback whose overridden events each call notifyDataSetChanged, so getView re-reads
 * every row's handler state after each download event. Clicking the row opens either a web page or
 * the detail activity. Clicking the label starts, resumes, retries or opens a download, with
 * starts and resumes gated on network type and a per-user "wifi" preference.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.ZiYuanDetailActivity;
import com.renrenor.homework.bean.ZiYuanBean;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.UrlTool;
import com.renrenor.homework.tools.Utils;
import com.ta.util.download.DownLoadCallback;
import com.ta.util.download.ZiyuanDownloadManager;
import com.ta.util.http.FileHttpResponseHandler;
import com.ta.util.netstate.TANetWorkUtil;

public class ZiYuanAdapter extends BaseListAdapter<ZiYuanBean> {

	private ZiyuanDownloadManager downloadManager;
	/**
	 * Passed as the first argument to addHandler for every download started from this adapter.
	 */
	String curriculumName = "资源";
	private LoginSp loginSp;
	public ZiYuanAdapter(Activity context) {
		super(context);
		loginSp = LoginSp.getInstance(context);
		downloadManager = ZiyuanDownloadManager.getDownloadManager();
		// Download events carry no row reference, so each override triggers a full refresh;
		// getView then rebuilds labels and percentages from the handler state for each url.
		downloadManager.setDownLoadCallback(new DownLoadCallback() {
			@Override
			public void onSuccess(String url) {
				// Unlike the other overrides, onSuccess does not call super; it shows a completion
				// toast and then refreshes.
				ToastUtil.show(mContext, "下载完成");
				notifyDataSetChanged();
			}

			@Override
			public void onLoading(String url, long downloadSize, long totalSize,
					long downloadSpace) {
				super.onLoading(url, downloadSize, totalSize, downloadSpace);
				notifyDataSetChanged();
			}

			@Override
			public void onStart() {
				super.onStart();
				notifyDataSetChanged();
			}

			@Override
			public void onAdd(String url, Boolean isHasNet) {
				super.onAdd(url, isHasNet);
				notifyDataSetChanged();
			}

			@Override
			public void onPause(String url) {
				super.onPause(url);
				notifyDataSetChanged();
			}

			@Override
			public void onContinue(String url) {
				super.onContinue(url);
				notifyDataSetChanged();
			}

			@Override
			public void onFailure(String errorMsg, String url) {
				super.onFailure(errorMsg, url);
				notifyDataSetChanged();
			}

			@Override
			public void onFinish(String url) {
				super.onFinish(url);
				notifyDataSetChanged();
			}

			@Override
			public void onStop() {
				super.onStop();
				notifyDataSetChanged();
			}
			
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A holder is built only when a new row is inflated and is kept as the view's tag, so
		// recycled rows reuse the same view lookups.
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_ziyuan, null);
			ViewHolder holder = new ViewHolder();
			holder.ly = (View) convertView.findViewById(R.id.item_pop_ly2);
			holder.nameTv = (TextView) convertView
					.findViewById(R.id.item_pop_name);
			holder.stateTv = (TextView) convertView
					.findViewById(R.id.item_pop_state);
			holder.sizeTv = (TextView) convertView
					.findViewById(R.id.item_pop_size);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.item_pop_headimg);

			convertView.setTag(holder);
		}
		// Declared final so the click listeners created below can capture this item.
		final ZiYuanBean courseware = mList.get(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.nameTv.setText(courseware.getTitle());
		holder.sizeTv.setText("文件大小："+Utils.convertFileSize(courseware.getSize()));
		// An empty title skips icon selection entirely, leaving the icon view unchanged.
		if(!TextUtils.isEmpty(courseware.getTitle())){
			// Suffix lists are checked in this order and the first match wins. For example
			// "notes.pdf" gets the pdf drawable unless an earlier list also ends-matches it.
			// Matching uses endsWith, so it is case-sensitive.
			if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingImage))){
				holder.iv.setImageResource(R.drawable.png);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingWebText))){
				holder.iv.setImageResource(R.drawable.other);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingPackage))){
				holder.iv.setImageResource(R.drawable.rar);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingAudio))){
				holder.iv.setImageResource(R.drawable.other);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingVideo))){
				holder.iv.setImageResource(R.drawable.other);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingText))){
				holder.iv.setImageResource(R.drawable.txt);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingPdf))){
				holder.iv.setImageResource(R.drawable.pdf);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingWord))){
				holder.iv.setImageResource(R.drawable.word);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingExcel))){
				holder.iv.setImageResource(R.drawable.xls);
			} else if(checkEndsWithInStringArray(courseware.getTitle(), mContext.getResources().getStringArray(R.array.fileEndingPPT))){
				holder.iv.setImageResource(R.drawable.ppt);
			}else{
				holder.iv.setImageResource(R.drawable.other);
			}
		}
		holder.ly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// H5-capable items open a page whose URL joins the base URL, the resource id and
				// the session id; it is started for result with request code 2.
				if (courseware.isH5Able()) {
					Intent intent = new Intent(mContext,
							H5DetailActivity.class);
					intent.putExtra(
							"url",
							UrlTool.getHoneybeeUrl(0, mContext)
									+ "estarfe/js/app/bbh/index.html#/resource/"
									+ courseware.getId()
									+ "/"
									+ loginSp.getLoginInfo().getJsessionId());
					intent.putExtra("name", "资源详情");
					mContext.startActivityForResult(intent, 2);
				} else {
					Intent intent = new Intent(mContext,
							ZiYuanDetailActivity.class);
					intent.putExtra("bean", courseware);
					mContext.startActivity(intent);
				}
			}
		});

		// The href is the key under which the manager stores this item's download handler.
		final String url = courseware.getHref();
		FileHttpResponseHandler handler = downloadManager.getHandler(url);

		if (null != handler) {
			// Clears any listener left by a recycled row; downloading and waiting states then stay
			// unclickable.
			holder.stateTv.setOnClickListener(null);
			// Progress is integer percent, e.g. 512 * 100 / 2048 gives "25%". A zero total shows
			// "0%" to avoid dividing by zero.
			if (handler.getHandlerState() == FileHttpResponseHandler.HandleState.downloading) {
				// 正在下载
				if (0 == handler.getTotalSize()) {
					holder.stateTv.setText("0%");
				} else {
					holder.stateTv.setText(handler.getDownloadSize() * 100
							/ handler.getTotalSize() + "%");
				}
			}
			if (handler.getHandlerState() == FileHttpResponseHandler.HandleState.pause) {
				holder.stateTv.setText("已暂停");
				holder.stateTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// A resume is allowed on wifi, or on any connected network when the "wifi"
						// flag is true. The flag is read from the preferences file named by the
						// current user type and defaults to false.
						TANetWorkUtil.netType netType = TANetWorkUtil.getAPNType(mContext);
						boolean haveWifi = mContext.getSharedPreferences(MyApplication.currentUserType, 0).getBoolean("wifi", false);
						if(netType == TANetWorkUtil.netType.wifi || (netType != TANetWorkUtil.netType.noneNet && haveWifi)){
							downloadManager.continueHandler(url);
							// Refreshes immediately so the label leaves the paused text without
							// waiting for a callback event.
							notifyDataSetChanged();
						}else{
							// The toast distinguishes having no network from being on a non-wifi
							// network.
							if(netType == TANetWorkUtil.netType.noneNet){
								ToastUtil.show(mContext, "无网络连接 " );
							}else{
								ToastUtil.show(mContext, "当前网络不是wifi" );
							}
						}
						
					}
				});
			}
			// A finished download opens the same detail activity that non-H5 rows open on a row
			// click.
			if (handler.getHandlerState() == FileHttpResponseHandler.HandleState.success) {
				holder.stateTv.setText("已下载");
				holder.stateTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								ZiYuanDetailActivity.class);
						intent.putExtra("bean", courseware);
						mContext.startActivity(intent);
					}
				});
			}
			if (handler.getHandlerState() == FileHttpResponseHandler.HandleState.waiting) {
				// 等待中
				holder.stateTv.setText("等待中");
			}
			// A failed download is retried through continueHandler under the same network gate as
			// a resume, but without an immediate refresh.
			if (handler.getHandlerState() == FileHttpResponseHandler.HandleState.fail) {
				holder.stateTv.setText("失败");
				holder.stateTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TANetWorkUtil.netType netType = TANetWorkUtil.getAPNType(mContext);
						boolean haveWifi = mContext.getSharedPreferences(MyApplication.currentUserType, 0).getBoolean("wifi", false);
						if(netType == TANetWorkUtil.netType.wifi || (netType != TANetWorkUtil.netType.noneNet && haveWifi)){
							downloadManager.continueHandler(url);
						}else{
							if(netType == TANetWorkUtil.netType.noneNet){
								ToastUtil.show(mContext, "无网络连接 " );
							}else{
								ToastUtil.show(mContext, "当前网络不是wifi" );
							}
						}
						
					}
				});
			}
		} else {
			// With no handler for this url, the label offers a new download.
			holder.stateTv.setText("下载");
			holder.stateTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TANetWorkUtil.netType netType = TANetWorkUtil.getAPNType(mContext);
					boolean haveWifi = mContext.getSharedPreferences(MyApplication.currentUserType, 0).getBoolean("wifi", false);
					if(netType == TANetWorkUtil.netType.wifi || (netType != TANetWorkUtil.netType.noneNet && haveWifi)){
						// New downloads are refused once the manager holds 100 or more handlers.
						if (downloadManager.getTotalhandlerCount() >= 100) {
							ToastUtil.show(mContext, "任务列表已满");
							return;
						}
						// An empty url, or a handler created since this row was bound, only
						// refreshes the list so the label catches up with the manager.
						if (!TextUtils.isEmpty(url)
								&& !downloadManager.hasHandler(url)) {
							// The new handler records the item's id, title, url, resource id,
							// comment count and the current child class id.
							downloadManager.addHandler(curriculumName,
									courseware.getId(), courseware.getTitle(),
									url, courseware.getResourceId(),
									courseware.getCommentNum(),
									LoginSp.getInstance(mContext).getChildClass().getId());
						} else {
							notifyDataSetChanged();
						}
					}else{
						if(netType == TANetWorkUtil.netType.noneNet){
							ToastUtil.show(mContext, "无网络连接 " );
						}else{
							ToastUtil.show(mContext, "当前网络不是wifi" );
						}
					}
					
				}
			});
		}
		return convertView;
	}
  
	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	class ViewHolder {
		View ly;
		TextView nameTv;
		TextView stateTv;
		TextView sizeTv;
		ImageView iv;
	}
	
	/**
	 * Tests if this string ends with any element in the provided string array.
	 * 
	 * @param s       the string to search
	 * @param strArry a string array containing search targets
	 * @return true if this string ends with a search target, false otherwise
	 */
	private boolean checkEndsWithInStringArray(final String s, final String[] strArry) {
		// An empty array returns false; s must be non-null, which the caller ensures by checking
		// the title first.
		for (String i : strArry) {
			if (s.endsWith(i)) {
				return true;
			}
		}
		return false;
	}

}
