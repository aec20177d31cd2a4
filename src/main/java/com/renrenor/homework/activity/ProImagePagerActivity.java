/*
 * Shows a list of image paths or http URLs as a swipeable, zoomable pager, with a title counter
 * such as "2/5". The list comes in through the starting intent's extras, and the possibly
 * shortened list goes back under "piclist" when the screen closes through back, a tap on the photo
 * or the title back button. A long press opens a bottom popup that copies an http image from the
 * loader's disk cache into MyApplication.app_img. When the mode code is "isdelet", the right title
 * text opens a confirm popup, and deleting removes the entry at delenum. Page changes keep delenum
 * current so the delete acts on the visible page.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.photoview.PhotoView;
import com.renrenor.homework.photoview.PhotoViewAttacher;
import com.renrenor.homework.photoview.ViewPagerFixed;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.FileUtiles;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Utility;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片查看
 */

public class ProImagePagerActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Pager whose adapter reads imageList directly, so every change to that list must be followed
	 * by notifyDataSetChanged.
	 */
	private ViewPagerFixed mViewPager;
	/** 头部显示的数字 */
	private TextView txtcountTextView;
	/** 图片 */
	private SamplePagerAdapter adapter;
	/** 保存图片弹窗 */
	PopupWindow mbottomPopupWindow;
	/** 删除图片弹窗 */
	PopupWindow mDeletPopupWindow;

	/**
	 * Right-hand title text, labelled "删除" in delete mode and "取消" otherwise; its click is handled
	 * in onClick.
	 */
	private TextView mbackButton;
	private String currentPath;
	/**
	 * Single progress overlay shared by all pages, so whichever page's load event fires last
	 * decides its visibility.
	 */
	private View progressLy;
	/** 当前显示图片编号 */
	private int currentNum = 0;
	/** 模式code，isdelet时可删除图片 */
	private String code = "isdelet";
	/**
	 * Image loader's disk cache, where saveImg looks up the already downloaded file for an http
	 * URL.
	 */
	private DiskCache cache;
	/** 图片列表 */
	private ArrayList<String> imageList = new ArrayList<String>();
	/** 要删除的图片编号 */
	private int delenum = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken before any page loads, since saveImg depends on it.
		cache = ImageLoader.getInstance().getDiskCache();
		setContentView(R.layout.act_pageview);
		initView();
		// Both popups are built once here and reused by toggling show and dismiss.
		initopup();
		initDeletPop();
	}

	/**
	 * 删除图片popup
	 */
	private void initDeletPop() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.delete_popup_window, null);
		// Full-screen popup; tapping its backdrop layout dismisses it, just as the cancel button
		// does.
		mDeletPopupWindow = new PopupWindow(layout,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Sets a background drawable, which PopupWindow needs before it will dismiss on an outside
		// touch or on back.
		mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btnOk = (Button) layout.findViewById(R.id.btn_pop_ok);
		Button btnCancle = (Button) layout.findViewById(R.id.btn_pop_no);
		btnOk.setText("删除");
		btnCancle.setText("取消");
		layout.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
				//删除图片
				deleteImg();
			}
		});
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Toggles the confirm popup. It is anchored to the title view only to get a window, and
	 * Gravity.BOTTOM places it at the bottom of the screen.
	 */
	private void showDeletPop() {
		if (mDeletPopupWindow.isShowing()) {
			mDeletPopupWindow.dismiss();
		} else {
			// Made focusable so the popup takes key and touch input while it is shown.
			mDeletPopupWindow.setFocusable(true);
			mDeletPopupWindow.showAtLocation(
					(View) this.findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
		}
	}

	private void initView() {
		code = getIntent().getStringExtra("code");
		currentNum = getIntent().getIntExtra("currentNum", 0);
		mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
		progressLy = findViewById(R.id.layout_progress);
		mbackButton = (TextView) findViewById(R.id.title_right_text);
		findViewById(R.id.title_back).setOnClickListener(this);
		txtcountTextView = (TextView) findViewById(R.id.title_text);
		// 删除状态处理
		if (code.equals("isdelet")) {
			mbackButton.setText("删除");
		} else {
			mbackButton.setText("取消");
		}
		// Replaces the empty default list with the caller's list of local paths or http URLs.
		imageList = (ArrayList<String>) getIntent().getSerializableExtra("imagelist");
		// Index is zero-based and the counter one-based, so currentNum 0 with 4 images shows
		// "1/4".
		txtcountTextView.setText((currentNum + 1) + "/" + String.valueOf(imageList.size()));
		mbackButton.setOnClickListener(this);
		adapter = new SamplePagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(currentNum);
		// The page listener is attached only afterwards, so it never reports this first page;
		// delenum is seeded here instead.
		delenum = currentNum;
		adapter.notifyDataSetChanged();
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int currentNum) {
				txtcountTextView.setText(String.valueOf(currentNum + 1) + "/" + String.valueOf(imageList.size()));
				delenum = currentNum;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 底部弹出图片保存
	 */
	private void initopup() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.proimage_popup_window, null);
		mbottomPopupWindow = new PopupWindow(layout,
				LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.FILL_PARENT);
		mbottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btnOk = (Button) layout.findViewById(R.id.btn_pop_save);
		layout.findViewById(R.id.job_pop_ly).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mbottomPopupWindow.dismiss();
			}
		});
		Button btnCancle = (Button) layout
				.findViewById(R.id.btn_pop_cancle);
		btnOk.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
	}

	/**
	 * Back first closes an open save popup; otherwise it returns the current list as the result,
	 * just like title_back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mbottomPopupWindow.isShowing()) {
				mbottomPopupWindow.dismiss();
			} else {
				Intent intent = new Intent();
				intent.putExtra("piclist", imageList);
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Shared handler for the save popup buttons and both title controls.
		switch (v.getId()) {
		// 保存图片
		case R.id.btn_pop_save:
			if (currentPath.startsWith("http://")) {
				saveImg();
			}else{
				ToastUtil.show(this, "图片已存在"+currentPath);
			}
			if (mbottomPopupWindow.isShowing()) {
				mbottomPopupWindow.dismiss();
			}
			break;
		// 取消保存
		case R.id.btn_pop_cancle:
			if (mbottomPopupWindow.isShowing()) {
				mbottomPopupWindow.dismiss();
			}
			break;
		// 返回
		case R.id.title_back:
			Intent intent = new Intent();
			intent.putExtra("piclist", imageList);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// In delete mode this opens the confirm popup; otherwise it finishes without setting a
		// result.
		case R.id.title_right_text:
			if (code.equals("isdelet")) {
				showDeletPop();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Makes a fresh page view for each position from imageList; each page owns its tap, long-press
	 * and load listeners.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater = ProImagePagerActivity.this
				.getLayoutInflater();

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			// The view is returned as the page key, which is why isViewFromObject compares it by
			// identity.
			View imageLayout = inflater.inflate(R.layout.pro_imageshow,
					container, false);
			PhotoView imageView = (PhotoView) imageLayout
					.findViewById(R.id.image);
			// A tap on the photo closes the viewer and returns the list.
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					Intent intent = new Intent();
					intent.putExtra("piclist", imageList);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			String path = imageList.get(position);
			if (!path.startsWith("http://")) {
				path = "file://" + path;
			}else{
				if (path.contains("/")) {
					String[] srr = path.split("/");
					String fileName = srr[srr.length - 1];
					File file = new File(MyApplication.app_img + fileName);
					if (file.exists()) {
						//使用本地文件
						path = "file://" + MyApplication.app_img + fileName;
					}
				}
			}
			// Final copy so the long-press listener can record the URI this page actually loaded.
			final String imgUrl = path;
			ImageLoader.getInstance().displayImage(imgUrl, imageView,
					BitmapUtil.getDisplayImageOptions(R.drawable.cach_one_big),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							progressLy.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							String message = null;
							// Maps the loader's failure type to a toast message and hides the
							// shared progress overlay.
							switch (failReason.getType()) {
							case IO_ERROR:
							case UNKNOWN:
								message = "图片加载失败";
								break;
							case DECODING_ERROR:
								message = "图片解码错误";
								break;
							case NETWORK_DENIED:
								message = "图片下载错误";
								break;
							case OUT_OF_MEMORY:
								message = "图片太大,无法显示";
								break;
							}
							ToastUtil.show(ProImagePagerActivity.this, message);
							progressLy.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							progressLy.setVisibility(View.GONE);
						}
					});
			// 长按保存
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mbottomPopupWindow.isShowing()) {
						mbottomPopupWindow.dismiss();
					} else {
						mbottomPopupWindow.setFocusable(true);
						mbottomPopupWindow.showAtLocation(
								(View) ProImagePagerActivity.this.findViewById(R.id.title_back),
								Gravity.BOTTOM, 0, 0);
						currentPath =imgUrl;
					}
					return false;
				}
			});
			((ViewPagerFixed) container).addView(imageLayout);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so the pages shift correctly after a deletion.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * 保存图片
	 */
	private void saveImg() {
		// Needs the SD card; otherwise it shows an error toast and returns without copying.
		if (!Utility.isSDcardOK()) {
			ToastUtil.show(this, "存储卡错误，保存失败");
			return;
		}
		// The disk cache is keyed by the same URL the loader was given, so the cached download is
		// found under currentPath.
		File file = cache.get(currentPath);
		// The target name is the last path segment, matching the local-copy lookup in
		// instantiateItem, so a saved image is found there next time.
		String img_name = currentPath;
		if (currentPath.contains("/")) {
			String[] arr = currentPath.split("/");
			img_name = arr[arr.length - 1];
		}
		File tofile = new File(MyApplication.app_img + img_name);
		// A file that exists and is not empty counts as already saved; an empty one is
		// overwritten.
		if (tofile.exists() && tofile.length() > 0) {
			ToastUtil.show(this, "图片已存在" + MyApplication.app_img + img_name);
		} else {
			ToastUtil.show(this,
					FileUtiles.copyfile(file, tofile, true) ? "保存成功" : "保存失败");
			// Asks the media scanner to index the new file so it shows up in galleries.
			if (tofile.exists()) {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(tofile)));
			}
		}

	}

	/**
	 * 删除图片
	 */
	private void deleteImg() {
		// Removing the last image leaves an empty list, which is returned at once and closes the
		// viewer.
		if (imageList.size() == 1) {
			imageList.remove(delenum);
			Intent intent = new Intent();
			intent.putExtra("piclist", imageList);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		// The rest of the list shifts left after the removal, so the pager moves to the previous
		// page.
		int num = delenum;
		imageList.remove(num);
		adapter.notifyDataSetChanged();
		// With 3 images and delenum 2, two remain, the title shows "2/2" and page 1 is shown.
		// Deleting index 0 instead shows "1/2" on page 0.
		if (num == 0) {
			txtcountTextView.setText("1" + "/" + String.valueOf(imageList.size()));
			mViewPager.setCurrentItem(0);
		} else {
			txtcountTextView.setText(num + "/" + String.valueOf(imageList.size()));
			mViewPager.setCurrentItem(num - 1);
		}
	}
}
