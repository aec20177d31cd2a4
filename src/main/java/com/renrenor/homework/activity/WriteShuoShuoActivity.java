/*
 * Screen for writing a short post to the current child's class, with text of at most 140
 * characters and up to photoNum images from the camera or the gallery. In onCreate, a saved draft
 * for this user and class is loaded from WriteShuoShuoDBManage. When the user leaves with any
 * content, a popup offers to save or delete the draft. The list of image paths, bitmaps, is shared
 * by the grid adapter, the draft store, the photo wall, the image pager and the upload chain.
 * Sending first compresses the images with BitmapCompressTask, then uploads them one at a time,
 * joins the returned names with commas and posts them with the text; a post with only text skips
 * straight to posting.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ShuoShuoBean;
import com.renrenor.homework.db.WriteShuoShuoDBManage;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.task.BitmapCompressTask;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.EmojiFilter;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteShuoShuoActivity extends BaseActivity implements
		OnClickListener {
	private TextView classTv;
	private GridView gridView;
	private MyAdapter adapter;

	private EditText editText;
	private EditText titleEt;
	private String className = "";

	private Activity mContext;
	
	SharedPreferences bimtapSp;
	private PopupWindow mbottomPopupWindow;
	PopupWindow mDeletPopupWindow;
	
	/**
	 * Output file of the camera capture. It is written to the saved state and restored in
	 * onCreate, so that onActivityResult can still add the photo if the activity was recreated
	 * while the camera was open.
	 */
	private String curImgPath;
	
	/**
	 * Local image paths in the order they were selected. setDraft, setList and onActivityResult
	 * may replace the list object, so always read it through this field.
	 */
	private ArrayList<String> bitmaps;
	/**
	 * Compressed file paths returned by BitmapCompressTask, read by uploadImg at index
	 * currentPathPos.
	 */
	private String[] paths;

	/**
	 * Stays -1 until onCreate reads the child's class; drafts are stored and looked up by its
	 * string form.
	 */
	private int classId = -1;
	/**
	 * 最多可选图片数
	 */
	private int photoNum = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			curImgPath = savedInstanceState.getString("curImgPath");
		}
		// The order here matters: dbManage and className must be set before initView writes the
		// class hint, and initView must run before setDraft fills editText.
		setContentView(R.layout.layout_writeshuoshuo);
		mContext = this;
		bitmaps = new ArrayList<String>();
		bimtapSp = getSharedPreferences("bitmaps", 0);
		dbManage = WriteShuoShuoDBManage.getInstance(this);
		className = LoginSp.getInstance(this).getChildClass().getName();
		initView();
		classId = LoginSp.getInstance(this).getChildClass().getId();
		// A draft is keyed by userId plus classId, so each class keeps its own draft.
		ShuoShuoBean sb = dbManage.query(userId, classId+"");
		if (sb != null) {
			setDraft(sb);
		}
		initPopup();
		initDeletePop();
	}

	/**
	 * Builds the full-screen bottom sheet for choosing an image. Tapping the transparent backdrop
	 * closes it, and the camera, gallery and cancel buttons are routed to onClick.
	 */
	private void initPopup() {
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.createjob_popup_window,
				null);
		mbottomPopupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mbottomPopupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);
		// 拍照
		Button btn_camera = (Button) view.findViewById(R.id.btn_pop_camera);
		// 在手机相册中选择
		Button btn_photo = (Button) view.findViewById(R.id.btn_pop_gallery);
		// 点击空白处关闭
		view.findViewById(R.id.job_pop_ly).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mbottomPopupWindow.dismiss();
					}

				});
		// 取消按钮
		Button btn_cancel = (Button) view.findViewById(R.id.btn_pop_cancle);
		// 设置按钮监听
		btn_camera.setOnClickListener(this);
		btn_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	/**
	 * Restores the draft text and images but not the title, since the title field is hidden. When
	 * the draft has no images, the empty list created in onCreate is kept.
	 */
	private void setDraft(ShuoShuoBean sb) {
		editText.setText(sb.getContent());
		if (sb.getImgs() != null) {
			bitmaps = sb.getImgs();
		}
	}

	private void initView() {
		classTv = (TextView) findViewById(R.id.writewenzhang_class_text);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.title_right_text).setOnClickListener(this);
		((TextView) findViewById(R.id.title_right_text)).setText("发送");
		((TextView) findViewById(R.id.title_text)).setText("写说说");
		gridView = (GridView) findViewById(R.id.writewenzhang_grid);
		// Four columns; the tile height in getView divides by the same 4.
		gridView.setNumColumns(4);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		editText = (EditText) findViewById(R.id.writewenzhang_content);
		titleEt = (EditText) findViewById(R.id.writewenzhang_title);
		// The title field is hidden, so in practice its text stays empty in isSaveDraft and
		// saveDraft.
		titleEt.setVisibility(View.GONE);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enforces the 140-character limit through Util.checkMax after every edit.
				Util.checkMax(WriteShuoShuoActivity.this, s, editText, 140, this);
			}
		});
		classTv.setText("温馨提示：说说将发到" + className);
	}

	/**
	 * Uses the same rule as the back button in the title bar: if there is unsent content, ask
	 * about the draft instead of leaving.
	 */
	@Override
	public void onBackPressed() {
		if (isSaveDraft()) {
			showDeletePop();
		} else {
			super.onBackPressed();
		}
	}

	private WriteShuoShuoDBManage dbManage;
	
	/**
	 * Builds the draft prompt. Save stores the current content and closes the screen, delete
	 * removes this user's and class's draft row and closes, and tapping the backdrop just closes
	 * the prompt and stays on the screen.
	 */
	private void initDeletePop() {
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.delete_popup_window,
				null);
		mDeletPopupWindow = new PopupWindow(view,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mDeletPopupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btn_ok = (Button) view.findViewById(R.id.btn_pop_ok);
		Button btn_no = (Button) view.findViewById(R.id.btn_pop_no);

		// 点击空白处关闭
		view.findViewById(R.id.delet_pop_ly).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletPopupWindow.dismiss();
					}

				});
		btn_ok.setText("保存草稿");
		btn_no.setText("删除草稿");

		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDraft();
				mDeletPopupWindow.dismiss();
				finish();
			}
		});
		btn_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dbManage.delete(userId, classId+"");
				mDeletPopupWindow.dismiss();
				finish();
			}
		});
	}

	/**
	 * Hides the keyboard first so it does not cover the popup; a second call while the popup is
	 * showing closes it.
	 */
	private void showDeletePop() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				editText.getWindowToken(), 0);
		if (!mDeletPopupWindow.isShowing()) {
			mDeletPopupWindow.setFocusable(true);
			mDeletPopupWindow.showAtLocation(
					(View) findViewById(R.id.title_text),
					Gravity.BOTTOM, 0, 0);
		} else {
			mDeletPopupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			if (isSaveDraft()) {
				showDeletePop();
			} else {
				finish();
			}
			break;
		case R.id.title_right_text:
			String shuoshuo = editText.getText().toString().trim();
			String title = titleEt.getText().toString().trim();
			EmojiFilter.filterEmoji(shuoshuo+"ss");
			// A post needs text or at least one image. The progress dialog shown here is closed
			// only by the upload or send callbacks.
			if (!TextUtils.isEmpty(shuoshuo) || bitmaps.size() > 0) {
				customDialog.showToastBgProgress();
			} else {
				ToastUtil.show(getApplication(), "内容或图片不能为空");
				return;
			}
			MobclickAgent.onEvent(this, "send");
			// With no images, the post is sent directly with null for the image names.
			if (bitmaps.size() == 0) {
				sendShuoshuo(editText.getText().toString().trim(), 0, classId,
						null);
			} else {
				// Resets the upload position and any names from an earlier failed attempt.
				// Otherwise stale names would count toward the imgpaths.size() >= bitmaps.size()
				// check and the post would be sent too early.
				currentPathPos = 0;
				if (imgpaths != null)
					imgpaths.clear();
				String[] array = (String[]) bitmaps
						.toArray(new String[bitmaps.size()]);
				new BitmapCompressTask(asyncTaskListener, 2).execute(array);
			}

			break;
		case R.id.btn_pop_camera:
			mContext = this;
			XXPermissions.with(mContext).constantRequest()
					.permission(Permission.Group.STORAGE)
					.permission(Permission.CAMERA)
					.request(new OnPermission() {
						@Override
						public void hasPermission(List<String> granted, boolean all) {
							// The timestamp gives each capture a unique file name in the cache
							// folder; the parent folders are created if they are missing.
							curImgPath = MyApplication.cache_fileimg + System.currentTimeMillis() + ".jpg";
							File curImgFile = new File(curImgPath);
							if (!curImgFile.exists()){ //判断文件目录是否存在
								File dir=curImgFile.getParentFile();
								dir.mkdirs();
							}
							try {
								MyApplication.writeErrorLogToFile("【错误记录】curImgPath:"+curImgPath);
								// FileProvider needs this authority to match a provider declared
								// for the app; the content URI lets the camera app write into the
								// private file.
								Uri curImgUri = FileProvider.getUriForFile(mContext, "com.renrenor.homework.fileprovider", curImgFile);
								System.out.println("======curImgUri:"+curImgUri);
								// Request code 1 is the code onActivityResult checks for a
								// finished capture.
								GetPhotoUtil.capture2(mContext, curImgUri, 1);
								mbottomPopupWindow.dismiss();
							}catch (Exception e){
								MyApplication.writeErrorLogToFile("【错误记录】"+e.getMessage());
							}
						}

						@Override
						public void noPermission(List<String> denied, boolean never) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
							dialog.setTitle("授权管理");
							dialog.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
							dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//跳转到应用设置界面
									XXPermissions.gotoPermissionSettings(mContext);
									dialog.dismiss();
								}
							});
							dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							dialog.show();

						}
					});
			break;
		case R.id.btn_pop_gallery:
			// Passes the current selection and the limit to PhotoWallActivity with startActivity.
			// The new selection is handled in onNewIntent under code 100.
			XXPermissions.with(mContext).constantRequest()
					.permission(Permission.Group.STORAGE)
					.request(new OnPermission() {
						@Override
						public void hasPermission(List<String> granted, boolean all) {
							Intent toPhotoWall = new Intent(mContext,
									PhotoWallActivity.class);
							toPhotoWall.putExtra("paths", bitmaps);
							toPhotoWall.putExtra("type", 2);
							toPhotoWall.putExtra("photoNum", photoNum);
							startActivity(toPhotoWall);
							mbottomPopupWindow.dismiss();
						}

						@Override
						public void noPermission(List<String> denied, boolean never) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
							dialog.setTitle("授权管理");
							dialog.setMessage("请先到权限设置中打开“读写本机存储”权限。");
							dialog.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//跳转到应用设置界面
									XXPermissions.gotoPermissionSettings(mContext);
									dialog.dismiss();
								}
							});
							dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							dialog.show();

						}
					});
			break;
		case R.id.btn_pop_cancle:
			mbottomPopupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 说说是否保存为草稿
	 */
	private boolean isSaveDraft() {
		String contentStr = editText.getText().toString().trim();
		String titleStr = titleEt.getText().toString().trim();
		if (!TextUtils.isEmpty(titleStr) || !TextUtils.isEmpty(contentStr)
				|| bitmaps.size() > 0) {
			return true;
		}
		return false;
	}

	// 保存为草稿
	private void saveDraft() {
		String shuoshuo = editText.getText().toString().trim();
		String title = titleEt.getText().toString().trim();
		// Stores the whole current image list with the text, so a later onCreate can restore it
		// through setDraft.
		dbManage.update(userId, classId+"", bitmaps,title, shuoshuo);
	}

	/**
	 * Code 100 carries the full selection from the photo wall. The list is cleared first so the
	 * result replaces the old selection, and addImg then drops any duplicates.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int code = intent.getIntExtra("code", -1);
		switch (code) {
		case 100:
			String[] images = (String[]) intent.getStringArrayListExtra("paths")
					.toArray(new String[0]);
			bitmaps.clear();
			adapter.addImg(images);
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curImgPath", curImgPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("发表说说");
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照返回
		if (requestCode == 1 && resultCode == RESULT_OK) {
			adapter.addImg(curImgPath);
			//通知媒体库更新
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(new File(curImgPath))));
		}
		// Request 4 comes from the image pager, which may have deleted images; its "piclist"
		// replaces the whole list.
		if (requestCode == 4) {
			if (resultCode == RESULT_OK && data != null) {
				bitmaps = (ArrayList<String>) data.getSerializableExtra("piclist");
				adapter.setList(bitmaps);
			}
		}
	}

	/**
	 * Shows the selected images followed by an add tile while there is still room below photoNum;
	 * every member reads the activity's bitmaps field.
	 */
	private class MyAdapter extends BaseAdapter {
		private class ViewHolder {
			ImageView imageView;
		}

		/**
		 * Adds a path only if it is not already in the list, then refreshes the grid.
		 */
		public void addImg(String path) {
			if (!bitmaps.contains(path))
				bitmaps.add(path);
			notifyDataSetChanged();
		}
		
		public void addImg(String[] paths) {
			for (int i = 0; i < paths.length; i++) {
				if (!bitmaps.contains(paths[i]))
					bitmaps.add(paths[i]);
			}
			notifyDataSetChanged();
		}

		public void setList(ArrayList<String> bitmaps) {
			WriteShuoShuoActivity.this.bitmaps = bitmaps;
			notifyDataSetChanged();
		}

		/**
		 * With 0 images there is 1 cell, the add tile only. With 3 images there are 4 cells. With
		 * 9 or more there are exactly photoNum (9) cells and no add tile.
		 */
		@Override
		public int getCount() {
			if (bitmaps == null || bitmaps.size() == 0) {
				return 1;
			} else if (bitmaps.size() > 0 && bitmaps.size() < photoNum) {
				return bitmaps.size() + 1;
			} else if (bitmaps.size() >= photoNum) {
				return photoNum;
			} else {
				return bitmaps.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_createjob_img, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view
						.findViewById(R.id.item_createjob_img);
				ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				// The four tiles share the screen width minus 3 gaps and 2 side margins. For
				// example, 1080 px wide with 10 px gaps and 20 px margins gives (1080 - 30 - 40) /
				// 4 = 252 px per tile.
				lp.height = (getWindowManager().getDefaultDisplay().getWidth()
						- (int) (getResources().getDimension(
								R.dimen.img_horizontalSpacing) * 3) - (int) (getResources()
						.getDimension(R.dimen.item_left_right) * 2)) / 4;
				holder.imageView.setLayoutParams(lp);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Any position past the last image is the add tile.
			if (position >= bitmaps.size()) {
				ImageLoader.getInstance().displayImage(
						"drawable://" + R.drawable.createjob_addimg_bg,
						holder.imageView,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_four),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View loadedView) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View loadedView, FailReason failReason) {
								holder.imageView
										.setImageResource(R.drawable.createjob_addimg_bg);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View loadedView, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View loadedView) {

							}
						});
				// Listeners are set again on every bind because a recycled view can switch between
				// the add tile and an image.
				holder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mbottomPopupWindow.isShowing()) {
							mbottomPopupWindow.dismiss();
						} else {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editText.getWindowToken(), 0);
							mbottomPopupWindow.setFocusable(true);
							mbottomPopupWindow.showAtLocation(
									(View) findViewById(R.id.title_back),
									Gravity.BOTTOM, 0, 0);
						}
					}
				});
			} else {
				ImageLoader.getInstance().displayImage("file://" + bitmaps.get(position),
						holder.imageView,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_four),
						null);
				holder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent proImagePagerIntent = new Intent(
								WriteShuoShuoActivity.this,
								ProImagePagerActivity.class);
						proImagePagerIntent.putExtra("imagelist", bitmaps);
						proImagePagerIntent.putExtra("currentNum", position);
						proImagePagerIntent.putExtra("code", "isdelet");
						// Code "isdelet" and request 4 open the pager in a mode where images can
						// be removed; the result is handled in onActivityResult.
						startActivityForResult(proImagePagerIntent, 4);
					}
				});

			}

			return view;
		}

	}

	private int currentPathPos;

	/**
	 * Receives the compressed paths and starts the upload chain at currentPathPos, which onClick
	 * sets to 0.
	 */
	BitmapCompressTask.ImgAsyncTaskListener asyncTaskListener = new BitmapCompressTask.ImgAsyncTaskListener() {
		@Override
		public void onBack(String[] array) {
			paths = array;
			if (array != null && array.length > 0) {
				uploadImg(array[currentPathPos]);
			}
		}
	};
	/**
	 * Server file names collected from the upload responses, in upload order.
	 */
	private ArrayList<String> imgpaths;

	/**
	 * 上传图片
	 * 
	 * @param path
	 */
	private void uploadImg(String path) {
		RequestHandle handle = asyncHttpApi.upShuoShuoimg(path, userId, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						System.out.println("json1=" + response.toString());
						try {
							if (!response.isNull("state")) {
								if (response.getString("state").equals("SUCCESS")) {

									JSONArray JSONArray1 = response
											.getJSONArray("images");
									for (int i = 0; i < JSONArray1.length(); i++) {
										// 1.获取名称json
										JSONObject JSONObject1 = (JSONObject) JSONArray1
												.get(i);
										// Entries not marked original are skipped and add nothing
										// to imgpaths.
										if (!JSONObject1
												.getBoolean("isOriginal")) {
											continue;
										}
										String dir = JSONObject1
												.getString("path");
										// Keeps only the part after the last slash, so
										// "img/abc.jpg" becomes "abc.jpg".
										String name = dir.substring(dir
												.lastIndexOf("/") + 1);
										String oldname = JSONObject1
												.getString("originFileName");
										if (imgpaths == null) {
											imgpaths = new ArrayList<String>();
										}
										imgpaths.add(name);
										if (imgpaths.size() >= bitmaps.size()) {
											String imgpath;
											// A single name is sent as it is; several are joined
											// with commas and no trailing comma, for example
											// "a.jpg,b.jpg".
											if (imgpaths.size() == 1) {
												imgpath = imgpaths.get(0);
											} else {
												imgpath = "";
												for (int j = 0; j < imgpaths
														.size(); j++) {
													if (j < imgpaths.size() - 1) {
														imgpath += imgpaths
																.get(j) + ",";
													} else {
														imgpath += imgpaths
																.get(j);
													}
												}
											}
											sendShuoshuo(editText.getText()
													.toString().trim(), 0, classId,
													imgpath);
										} else {
											currentPathPos++;
											uploadImg(paths[currentPathPos]);
										}
									}
								} else {
									customDialog.dismiss();
									ToastUtil.show(WriteShuoShuoActivity.this, "图片上传失败");
								}
							} else {
								customDialog.dismiss();
								ToastUtil.show(WriteShuoShuoActivity.this, "图片上传失败");
							}
						} catch (JSONException e1) {
							customDialog.dismiss();
							ToastUtil.show(WriteShuoShuoActivity.this, "图片上传失败");
							e1.printStackTrace();
						}
					}

					// All three failure overloads of the handler close the dialog and show the
					// same message, so every failure path behaves the same way.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						customDialog.dismiss();
						ToastUtil.show(WriteShuoShuoActivity.this, "图片上传失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						customDialog.dismiss();
						ToastUtil.show(WriteShuoShuoActivity.this, "图片上传失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						customDialog.dismiss();
						ToastUtil.show(WriteShuoShuoActivity.this, "图片上传失败");
					}
				});
		handles.add(handle);
	}

	/**
	 * Posts the text and the comma-joined image names. The callers here always pass 0 for
	 * isProtected and the activity's classId.
	 */
	private void sendShuoshuo(String talkShowContent, int isProtected, int classId, String imgpaths) {
		RequestHandle handle = asyncHttpApi.sendShuoshuo(talkShowContent, isProtected, classId, imgpaths, new MyJsonHttpResponseHandler(WriteShuoShuoActivity.this) {
					@Override
					public void onSuccess(JSONObject obj) {
						customDialog.dismiss();
						ToastUtil.show(WriteShuoShuoActivity.this, "发布成功");
						// On success the draft for this user and class is deleted, so reopening
						// the screen starts empty, and RESULT_OK tells the caller that a post was
						// made.
						dbManage.delete(userId, classId+"");
						setResult(RESULT_OK);
						finish();
					}

					@Override
					protected void onFailure(String error) {
						customDialog.dismiss();
						// Clears the collected names so the next send builds them again from a
						// fresh upload.
						if (WriteShuoShuoActivity.this.imgpaths != null) {
							WriteShuoShuoActivity.this.imgpaths.clear();
						}
						ToastUtil.show(WriteShuoShuoActivity.this, error);
					}

					@Override
					protected void onRestart() {
						// Sends the request again with exactly the same arguments when the handler
						// calls onRestart.
						sendShuoshuo(talkShowContent, isProtected, classId, imgpaths);
					}
				});
		handles.add(handle);
	}
}
