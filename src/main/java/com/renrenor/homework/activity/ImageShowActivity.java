/*
 * Shows a swipeable full-screen gallery of PhotoPic items and lets the user save, like or unlike,
 * delete and open comments for the photo on screen. With type 0 the list arrives in the launching
 * Intent and more pages are fetched while swiping; otherwise a single photo is loaded by currObjId
 * through getPhotoDetail. setUI and the page-change listener keep the selection state current
 * (photoPic, delenum, mPosition, currentPath), and the button actions read that state. imageList
 * and mPosition are static and are read by the static mHandler, which refreshes the comment count
 * when sent MSG_Refresh_Image. A successful delete also removes the photo from PicListActivity's
 * adapter list, and closing the screen then returns RESULT_OK.
 */
package com.renrenor.homework.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.PhotoBodyBean;
import com.renrenor.homework.bean.PhotoDetailBean;
import com.renrenor.homework.bean.PhotoPic;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.photoview.PhotoView;
import com.renrenor.homework.photoview.PhotoViewAttacher;
import com.renrenor.homework.photoview.ViewPagerFixed;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.FileUtiles;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Utility;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 类描述：图片查看页面
 */
public class ImageShowActivity extends BaseActivity implements View.OnClickListener {
	private SamplePagerAdapter adapter;
	/**
	 * Static, so it is shared with mHandler and outlives a single instance; it is replaced
	 * wholesale by the Intent extra (type 0) or by a one-item list in getPhotoDetail, and grown by
	 * getData.
	 */
	private static ArrayList<PhotoPic> imageList = new ArrayList<PhotoPic>();
	/**
	 * Index of the page on screen, set by setUI and onPageSelected and passed to the comment
	 * screen.
	 */
	private static int mPosition;
	private ViewPagerFixed mViewPager;
	private TextView txtcountTextView;
	/**
	 * The selected PhotoPic, the same instance held in imageList, so like, unlike and
	 * comment-count changes made through it also show when the page is revisited.
	 */
	public static PhotoPic photoPic;
	private View progressLy;
	private int currentNum = 0;
	private int code = 0;
	private DiskCache cache;
	private String currentPath;
	public static final int MSG_Refresh_Image = 1;
	private static final int MSG_Refresh_DelImage = 2;
	PopupWindow mDeletPopupWindow;
	private TextView deletTv;
	private TextView downTv;
	private TextView zanTv;
	private TextView backAllTv;
	private TextView contentTv;
	private TextView animTv;
	/**
	 * delenum is the index the delete popup acts on; pageNum is the next server page for getData,
	 * advanced only while the server reports more.
	 */
	private int delenum = 0, pageNum = 1;
	private boolean hasmore;
	/**
	 * False while a getData request is in flight, so reselecting the trigger page does not send
	 * duplicate requests.
	 */
	private boolean load = true;
	/**
	 * Records a successful server delete so leaving the screen reports RESULT_OK.
	 */
	private boolean delet = false;
	private View topLy, bottomLy;
	/**
	 * True while the top and bottom bars are hidden; each photo tap flips it.
	 */
	private boolean show = false;
	private Drawable zan, nozan;
	private int topId, objId, currObjId, type;// type=0,查看已加载图片;否则按currObjId获取图片详情
	private static TextView rightView;
	/**
	 * Only MSG_Refresh_Image is handled: it shows the comment count of the photo at mPosition
	 * through the static rightView; other codes are ignored.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_Refresh_Image) {
				rightView.setVisibility(View.VISIBLE);
				rightView.setText(imageList.get(mPosition).getCommentNum() + "条评论");
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so saveImg can copy the cached file of the displayed image.
		cache = ImageLoader.getInstance().getDiskCache();
		setContentView(R.layout.layout_imgpageview);
		initView();
		// Must run before the delete button can be used, because showDeletPop reads
		// mDeletPopupWindow directly.
		initDeletPop();
	}

	private void initDeletPop() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.delete_popup_window, null);
		// The popup fills the window; tapping the surrounding layout (delet_pop_ly) closes it, as
		// does cancel.
		mDeletPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable is set so touches outside the content and the back key can dismiss
		// the popup.
		mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button sureBtn = (Button) view.findViewById(R.id.btn_pop_ok);
		Button cancelBtn = (Button) view.findViewById(R.id.btn_pop_no);
		sureBtn.setText("删除");
		cancelBtn.setText("取消");
		view.findViewById(R.id.delet_pop_ly).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
				// Uses delenum as it is when the user confirms, i.e. the page selected at that
				// moment.
				deletePic(imageList.get(delenum).getId());
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Acts as a toggle: a call while the popup is showing only dismisses it.
	 */
	private void showDeletPop() {
		if (mDeletPopupWindow.isShowing()) {

			mDeletPopupWindow.dismiss();
		} else {
			mDeletPopupWindow.setFocusable(true);
			// The title view only supplies a window token; Gravity.BOTTOM places the popup at the
			// bottom of the screen.
			mDeletPopupWindow.showAtLocation((View) findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
		}
	}

	private void initView() {
		topLy = findViewById(R.id.title_ly);
		bottomLy = findViewById(R.id.photo_bottomLy);
		// currentNum, pageNum and hasmore describe the list the caller already loaded, so paging
		// continues from where it left off.
		code = getIntent().getIntExtra("code", 0);
		type = getIntent().getIntExtra("type", 0);
		currentNum = getIntent().getIntExtra("currentNum", 0);
		topId = getIntent().getIntExtra("topId", 0);
		pageNum = getIntent().getIntExtra("pageNum", 1);
		hasmore = getIntent().getBooleanExtra("hasmore", true);
		contentTv = (TextView) findViewById(R.id.photo_content);
		deletTv = (TextView) findViewById(R.id.photo_delete);
		downTv = (TextView) findViewById(R.id.photo_down);
		zanTv = (TextView) findViewById(R.id.photo_zan);
		backAllTv = (TextView) findViewById(R.id.photo_all);
		backAllTv.setOnClickListener(this);
		deletTv.setOnClickListener(this);
		downTv.setOnClickListener(this);
		zanTv.setOnClickListener(this);
		zan = this.getResources().getDrawable(R.drawable.photo_zan);
		// Bounds are required because setCompoundDrawables, unlike the intrinsic-bounds variant,
		// uses the drawable's own bounds; zan is shown while not liked and nozan after liking.
		zan.setBounds(0, 0, zan.getMinimumWidth(), zan.getMinimumHeight());
		nozan = this.getResources().getDrawable(R.drawable.photo_zan2);
		nozan.setBounds(0, 0, nozan.getMinimumWidth(), nozan.getMinimumHeight());
		animTv = (TextView) findViewById(R.id.photo_zananiTv);
		if (code == 1) {
			backAllTv.setVisibility(View.VISIBLE);
		}
		mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
		progressLy = findViewById(R.id.layout_progress);
		rightView = (TextView) findViewById(R.id.title_right_text);
		findViewById(R.id.title_back).setOnClickListener(this);
		txtcountTextView = (TextView) findViewById(R.id.title_text);
		rightView.setOnClickListener(this);

		// Attached before any data is set; setUI later calls notifyDataSetChanged once imageList
		// is ready.
		adapter = new SamplePagerAdapter();
		mViewPager.setAdapter(adapter);
		if (type == 0) {
			rightView.setVisibility(View.VISIBLE);
			imageList = (ArrayList<PhotoPic>) getIntent().getSerializableExtra("imagelist");
			setUI();
		} else {
			currObjId = getIntent().getIntExtra("currObjId", 0);
			objId = getIntent().getIntExtra("objId", 0);
			// Detail mode loads one photo; getData runs only when type is 0, so this mode never
			// pages.
			getPhotoDetail(currObjId);
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				mPosition = arg0;
				// The counter is 1-based: index 0 of 12 photos reads "1/12".
				txtcountTextView.setText(String.valueOf(arg0 + 1) + "/"
						+ String.valueOf(imageList.size()));
				if (imageList.get(arg0).getNoComment() == 1) {
					rightView.setVisibility(View.GONE);
				} else {
					rightView.setVisibility(View.VISIBLE);
					rightView.setText(imageList.get(arg0).getCommentNum() + "条评论");
				}
				String url = imageList.get(arg0).getUrl();
				if (!url.startsWith("http://")) {
					url = "file://" + url;
				} else if (url.contains("/")) {
					String[] s = url.split("/");
					String name = s[s.length - 1];
					if (new File(MyApplication.app_img + name).exists()) {
						url = "file://" + MyApplication.app_img + name;
					}
				}
				currentPath = url;
				zanTv.setText(imageList.get(arg0).getPraiseNum() + "");
				if (imageList.get(arg0).getIsDigg() == 0) {
					zanTv.setCompoundDrawables(zan, null, null, null);
				} else {
					zanTv.setCompoundDrawables(nozan, null, null, null);
				}
				contentTv.setText(imageList.get(arg0).getDesc());
				delenum = arg0;
				// The delete button shows when the photo's userId equals the current userId, or
				// when sureTeacher or isCreater is set.
				if (imageList.get(arg0).getUserId() != null
						&& imageList.get(arg0).getUserId().equals(userId)) {
					deletTv.setVisibility(View.VISIBLE);
				} else if (sureTeacher) {
					deletTv.setVisibility(View.VISIBLE);
				} else if (isCreater) {
					deletTv.setVisibility(View.VISIBLE);
				} else {
					deletTv.setVisibility(View.GONE);
				}
				photoPic = imageList.get(arg0);
				// 滑动到倒数第三张时加载更多数据
				if (type == 0 && arg0 == imageList.size() - 3 && load && hasmore) {
					getData(pageNum);
					load = false;
				}
			}
		});

	}

	/**
	 * Applies the selection state for currentNum the same way onPageSelected does, since that
	 * listener does not fire for the initial page; imageList must be non-empty and currentNum in
	 * range.
	 */
	private void setUI() {
		photoPic = imageList.get(currentNum);
		txtcountTextView.setText((currentNum + 1) + "/"
				+ String.valueOf(imageList.size()));
		// With one photo the only valid index is 0, which is already current.
		if (imageList.size() > 1) {
			mViewPager.setCurrentItem(currentNum);
		}
		delenum = currentNum;
		mPosition = currentNum;
		// Every page is rebuilt here because getItemPosition returns POSITION_NONE.
		adapter.notifyDataSetChanged();
		zanTv.setText(imageList.get(currentNum).getPraiseNum() + "");
		if (imageList.get(currentNum).getIsDigg() == 0) {
			zanTv.setCompoundDrawables(zan, null, null, null);
		} else {
			zanTv.setCompoundDrawables(nozan, null, null, null);
		}
		contentTv.setText(imageList.get(currentNum).getDesc());
		if (imageList.get(currentNum).getUserId() != null
				&& imageList.get(currentNum).getUserId().equals(userId)) {
			deletTv.setVisibility(View.VISIBLE);
		} else if (sureTeacher) {
			deletTv.setVisibility(View.VISIBLE);
		} else if (isCreater) {
			deletTv.setVisibility(View.VISIBLE);
		} else {
			deletTv.setVisibility(View.GONE);
		}
		if (imageList.get(currentNum).getNoComment() == 1) {
			rightView.setVisibility(View.GONE);
		} else {
			rightView.setVisibility(View.VISIBLE);
			rightView.setText(imageList.get(currentNum).getCommentNum() + "条评论");
		}
		String url = imageList.get(currentNum).getUrl();
		if (!url.startsWith("http://")) {
			url = "file://" + url;
		} else if (url.contains("/")) {
			String[] s = url.split("/");
			String name = s[s.length - 1];
			if (new File(MyApplication.app_img + name).exists()) {
				url = "file://" + MyApplication.app_img + name;
			}
		}
		currentPath = url;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Request code 2 is the comment screen; its "num" extra replaces the comment count,
		// falling back to the current count when absent.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			int num = i.getExtras().getInt("num", photoPic.getCommentNum());
			photoPic.setCommentNum(num);
			rightView.setText(photoPic.getCommentNum() + "条评论");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.title_back:
			// A true delet tells the caller that a photo was removed.
			if (delet) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.photo_all:
			startActivity(new Intent(ImageShowActivity.this, PicTopActivity.class));
			finish();
			break;
		case R.id.photo_delete:
			showDeletPop();
			break;
		case R.id.photo_down:
			if (currentPath.startsWith("http://")) {
				saveImg();
			} else {
				ToastUtil.show(ImageShowActivity.this, "图片已存在" + currentPath);
			}
			break;
		case R.id.photo_zan:
			// isDigg 0 means not yet liked; 11 is the same object type sent to the comment screen.
			if (photoPic.getIsDigg() == 0) {
				zanShuoshuo(photoPic.getId(), classId, photoPic.getPhotoId(), 11);
			} else {
				noZanShuoshuo(photoPic.getId(), classId, photoPic.getPhotoId(), 11);
			}
			break;
		case R.id.title_right_text:
			Intent intent = new Intent(this, AllPingLunActivity.class);
			intent.putExtra("objId", photoPic.getPhotoId());
			intent.putExtra("currObjId", photoPic.getId());
			intent.putExtra("objType", 11);
			intent.putExtra("mPosition", mPosition);
			// Request code 2 is matched in onActivityResult to update the comment count.
			startActivityForResult(intent, 2);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the title back button, including the RESULT_OK report after a delete.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (delet) {
				setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 类描述：ViewPage适配器
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater = getLayoutInflater();

		@Override
		public int getCount() {
			// Follows the static imageList, so lists replaced in getPhotoDetail or grown in
			// getData appear after notifyDataSetChanged.
			return imageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page inflates its own PhotoView; tapping any photo toggles both bars together.
			View imageLayout = inflater.inflate(R.layout.pro_imageshow, container, false);
			PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					if (show) {
						topLy.setVisibility(View.VISIBLE);
						bottomLy.setVisibility(View.VISIBLE);
						show = false;
					} else {
						topLy.setVisibility(View.GONE);
						bottomLy.setVisibility(View.GONE);
						show = true;
					}
				}
			});
			// The pager loads the raw URL rather than currentPath; the loader caches it on disk
			// under this URL, where saveImg later looks it up.
			String url = imageList.get(position).getUrl();
			ImageLoader.getInstance().displayImage(url, imageView,
					BitmapUtil.getDisplayImageOptions(R.drawable.cach_one_big),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// progressLy is one overlay shared by all pages, so loads of
							// neighbouring pages also show and hide it.
							progressLy.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Each FailReason type maps to its own toast, with IO and unknown
							// errors sharing one message.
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
							ToastUtil.show(ImageShowActivity.this, message);
							progressLy.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progressLy.setVisibility(View.GONE);
						}
					});
			((ViewPagerFixed) container).addView(imageLayout);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object returned by instantiateItem is the page view itself, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so
			// deletions and appended pages show at once.
			return POSITION_NONE;
		}
	}

	/*
	 * 保存图片
	 */
	private void saveImg() {
		// Returns early with a toast when Utility.isSDcardOK reports false.
		if (!Utility.isSDcardOK()) {
			ToastUtil.show(ImageShowActivity.this, "存储卡错误，保存失败");
			return;
		}
		try {
			// The saved copy is named after the URL's last segment, the same name onPageSelected
			// and setUI look for in app_img.
			File file = cache.get(currentPath);
			String tempPath = currentPath;
			if (currentPath.contains("/")) {
				String[] fileNames = currentPath.split("/");
				tempPath = fileNames[fileNames.length - 1];
			}
			File file2 = new File(MyApplication.app_img + tempPath);
			// An existing non-empty copy is left alone and reported instead of overwritten.
			if (file2.exists() && file2.length() > 0) {
				ToastUtil.show(ImageShowActivity.this, "图片已存在" + MyApplication.app_img + tempPath);
				return;
			}
			// Any exception from the cache lookup or the copy ends in the failure toast below.
			boolean b = FileUtiles.copyfile(file, file2, true);
			ToastUtil.show(ImageShowActivity.this, b == true ? "保存成功" : "保存失败");
			if (file2.exists()) {
				// Asks the media scanner to index the new file so gallery apps list it.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file2)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.show(ImageShowActivity.this, "保存失败");
		}
	}

	/**
	 * Runs after the server confirms a delete: removes the photo at delenum from PicListActivity's
	 * adapter list (errors there are only logged) and from imageList, then picks the page to show.
	 */
	private void deleteImg() {
		int num = delenum;
		try {
			if (!(PicListActivity.adapter.getList().size() == 0)) {
				for (int i = 0; i < PicListActivity.adapter.getList().size(); i++) {
					if (((PhotoPic) PicListActivity.adapter.getList().get(i)).getId() == imageList.get(num).getId()) {
						PicListActivity.adapter.getList().remove(i);
						PicListActivity.adapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Deleting the only photo closes the screen and returns the now-empty list as "piclist".
		if (imageList.size() == 1) {
			imageList.remove(delenum);
			Intent intent = new Intent();
			intent.putExtra("piclist", imageList);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		imageList.remove(num);
		adapter.notifyDataSetChanged();
		// After removing index 0 the next photo takes that index, so setUI refreshes the bars;
		// otherwise the pager steps back, e.g. deleting index 3 of 10 shows "3/9" on index 2.
		if (num == 0) {
			txtcountTextView.setText("1/" + String.valueOf(imageList.size()));
			mViewPager.setCurrentItem(0);
			currentNum = 0;
			setUI();
		} else {
			txtcountTextView.setText((num) + "/" + String.valueOf(imageList.size()));
			mViewPager.setCurrentItem(num - 1);
		}
	}

	/**
	 * 删除图片
	 */
	private void deletePic(final int picId) {
		// The progress dialog is closed on success and on failure; onRestart sends the same
		// request again with the same id.
		customDialog.showToastBgProgress();
		asyncHttpApi.deletPic(picId, new MyJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				customDialog.dismiss();
				// Set before deleteImg so a later back press reports RESULT_OK.
				delet = true;
				deleteImg();
			}

			@Override
			protected void onFailure(String errorMsg) {
				customDialog.dismiss();
				ToastUtil.show(ImageShowActivity.this, errorMsg);
			}

			@Override
			protected void onRestart() {
				deletePic(picId);

			}
		});
	}

	/**
	 * 点赞
	 */
	private void zanShuoshuo(final int currObjId, final int classId, final int objId,
			final int objType) {
		// On success, raises the like count of photoPic as it is when the response arrives, marks
		// it liked, swaps the icon to nozan and floats a "+1" label.
		customDialog.showToastBgProgress();
		asyncHttpApi.zanShuoshuo(currObjId, classId, objId, objType,
				new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						photoPic.setPraiseNum(photoPic.getPraiseNum() + 1);
						photoPic.setIsDigg(1);
						Animation anim = AnimationUtils.loadAnimation(ImageShowActivity.this,
								R.anim.nn);
						animTv.setVisibility(View.VISIBLE);
						animTv.setText("+1");
						animTv.startAnimation(anim);
						// The label is hidden after 1000 ms, however long the animation is.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								animTv.setVisibility(View.GONE);
							}
						}, 1000);
						zanTv.setText(photoPic.getPraiseNum() + "");
						zanTv.setCompoundDrawables(nozan, null, null, null);
					}

					@Override
					protected void onFailure(String errorMsg) {
						customDialog.dismiss();
						ToastUtil.show(ImageShowActivity.this, errorMsg);
					}

					@Override
					protected void onRestart() {
						zanShuoshuo(currObjId, classId, objId, objType);

					}
				});
	}

	/**
	 * 取消点赞
	 */
	private void noZanShuoshuo(final int currObjId, final int classId, final int objId,
			final int objType) {
		// Mirrors zanShuoshuo: lowers the count, clears isDigg, floats "-1" and restores the zan
		// icon.
		customDialog.showToastBgProgress();
		asyncHttpApi.noZanShuoshuo(currObjId, classId, objId, objType,
				new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						photoPic.setPraiseNum(photoPic.getPraiseNum() - 1);
						photoPic.setIsDigg(0);
						Animation anim = AnimationUtils.loadAnimation(ImageShowActivity.this,
								R.anim.nn);
						animTv.setVisibility(View.VISIBLE);
						animTv.setText("-1");
						animTv.startAnimation(anim);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								animTv.setVisibility(View.GONE);
							}
						}, 1000);
						zanTv.setText(photoPic.getPraiseNum() + "");
						zanTv.setCompoundDrawables(zan, null, null, null);
					}

					@Override
					protected void onFailure(String errorMsg) {
						customDialog.dismiss();
						ToastUtil.show(ImageShowActivity.this, errorMsg);
					}

					@Override
					protected void onRestart() {
						noZanShuoshuo(currObjId, classId, objId, objType);

					}
				});
	}

	/**
	 * 获取图片
	 */
	private void getData(final int page) {
		// Requests 30 photos for classId and topId and appends them to imageList; the
		// RequestHandle is kept in handles.
		RequestHandle handle = asyncHttpApi.getPicList(page, 30, classId, topId,
				new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						// load is reset on success, on parse errors and on failure, so the next
						// trigger can try again.
						load = true;
						try {
							PhotoBodyBean bean = JsonUtil.parseJson(response.toString(),
									PhotoBodyBean.class);
							ArrayList<PhotoPic> piclist = bean.getData().getData();
							imageList.addAll(piclist);
							if (bean.getData().isHasMore()) {
								hasmore = true;
								pageNum++;
							} else {
								hasmore = false;
							}
							adapter.notifyDataSetChanged();
							// Only the total changes, so the counter keeps delenum: at index 27
							// with 30 more appended it reads "28/60".
							txtcountTextView.setText(String.valueOf(delenum + 1) + "/"
									+ String.valueOf(imageList.size()));

						} catch (Exception e) {
							load = true;
							e.printStackTrace();
						}
					}

					@Override
					protected void onFailure(String errorMsg) {
						ToastUtil.show(ImageShowActivity.this, errorMsg);
						customDialog.dismiss();
						load = true;
					}

					@Override
					protected void onRestart() {
						getData(page);

					}
				});
		handles.add(handle);
	}

	/**
	 * On success, a non-null photo replaces imageList with a one-item list and setUI shows it; a
	 * null result leaves the screen unchanged.
	 */
	private void getPhotoDetail(final int currObjId) {
		asyncHttpApi.getPhotoDetail(currObjId, new MyJsonHttpResponseHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				// This local photoPic shadows the static field; setUI then sets the static field
				// from imageList.
				PhotoPic photoPic = JsonUtil.parseJson(response.toString(), PhotoDetailBean.class)
						.getData();
				if (photoPic != null) {
					imageList = new ArrayList<PhotoPic>();
					imageList.add(photoPic);
					setUI();
				}
			}

			@Override
			protected void onFailure(String errorMsg) {
				ToastUtil.show(ImageShowActivity.this, errorMsg);
			}

			@Override
			protected void onDelete(String errorMsg) {
				super.onDelete(errorMsg);
				DBHelper helper = new DBHelper(ImageShowActivity.this);
				helper.deleteMessageData2TopIdAndType(userId, classId + "", "11",
						ImageShowActivity.this.currObjId + "", "");
				helper.closeDB();
				finish();
			}

			@Override
			protected void onRestart() {
				getPhotoDetail(currObjId);

			}
		});

	}

}
