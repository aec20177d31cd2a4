/*
 * Lets the user compose an article with a title, a body and up to four photos, addressed to the
 * class returned by LoginSp, and keeps an unfinished article as a draft keyed by user id and class
 * id. The bitmaps list of local image paths is shared by the grid adapter, the camera and picker
 * results, the draft store and the send flow. On send, the photos go to BitmapCompressTask and its
 * output is uploaded one file at a time, each successful upload starting the next. When the last
 * upload succeeds, the server paths are appended to the body as img tags and the article is
 * posted. A successful post deletes the stored draft and finishes the activity.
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
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ImgPathBean;
import com.renrenor.homework.bean.WenzhangBean;
import com.renrenor.homework.db.WriteWenzhangDBManage;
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

public class WriteWenzhangActivity extends BaseActivity implements OnClickListener {
	Activity mContext;
	/**
	 * Local file paths of the chosen photos. The adapter reads this field directly, so reassigning
	 * it (setDraft, setList, onActivityResult) changes what the grid shows.
	 */
	private ArrayList<String> bitmaps;// 图片集合
	private MyAdapter adapter;
	private GridView gridView;
	// 图片弹出框
	private PopupWindow mbottomPopupWindow;
	private EditText editText, titleEt;
	PopupWindow mDeletePopupWindow;
	SharedPreferences bimtapSp;
	private WriteWenzhangDBManage dbManage;
	/**
	 * Stays -1 until onCreate reads the class from LoginSp. It is turned into a string to key the
	 * draft rows.
	 */
	private int classId = -1;
	private String className = "";
	private TextView classTv;
	/**
	 * Largest number of photos shown in the grid. It is also passed to the picker, so both use the
	 * same limit.
	 */
	private int photoNum = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path after the activity is recreated. The camera result in
		// onActivityResult needs this path to know which file was written.
		if (savedInstanceState != null) {
			curImgPath = savedInstanceState.getString("curImgPath");
		}
		setContentView(R.layout.layout_writewenzhang);
		mContext = this;
		bitmaps = new ArrayList<>();
		bimtapSp = getSharedPreferences("bitmaps",Context.MODE_PRIVATE);
		dbManage=WriteWenzhangDBManage.getInstance(this);
		initView();
		// Class name and id must be read before the draft query, because the draft is looked up by
		// userId and this class id.
		className = LoginSp.getInstance(this).getChildClass().getName();
		classId = LoginSp.getInstance(this).getChildClass().getId();
		WenzhangBean wenzhang = dbManage.query(userId, "" + classId);
		// A draft only exists if one was saved earlier for this user and class. When present, it
		// refills the title, body and photo list before the popups are built.
		if (wenzhang != null) {
			setDraft(wenzhang);
		}
		initPopup();
		initDeletePop();
	}

	/**
	 * Builds the bottom popup with camera, gallery and cancel buttons. Its buttons go to this
	 * activity's onClick, and tapping the background layout dismisses it.
	 */
	private void initPopup() {

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow = inflater.inflate(R.layout.createjob_popup_window, null);
		mbottomPopupWindow = new PopupWindow(popupWindow, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable is set on the popup window so that touches outside its content can
		// dismiss it.
		mbottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mbottomPopupWindow.setAnimationStyle(R.style.anim_pop);

		Button take_pic = (Button) popupWindow.findViewById(R.id.btn_pop_camera);
		Button choice_pic = (Button) popupWindow.findViewById(R.id.btn_pop_gallery);
		popupWindow.findViewById(R.id.job_pop_ly).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mbottomPopupWindow.dismiss();

			}
		});
		Button cancle = (Button) popupWindow.findViewById(R.id.btn_pop_cancle);
		take_pic.setOnClickListener(this);
		choice_pic.setOnClickListener(this);
		cancle.setOnClickListener(this);
	}

	/**
	 * Replaces the photo list with the draft's list only when that list is non-null, so a draft
	 * without images keeps the empty list made in onCreate.
	 */
	private void setDraft(WenzhangBean wenzhang) {
		editText.setText(wenzhang.getContent());
		titleEt.setText(wenzhang.getTitle());
		if (wenzhang.getImageUrls() != null) {
			bitmaps = wenzhang.getImageUrls();
		}
	}

	private void initView() {
		
	
		classTv=(TextView) findViewById(R.id.writewenzhang_class_text);
		findViewById(R.id.title_back).setOnClickListener(this);
		// The class chooser row is hidden, so the article always goes to the class taken from
		// LoginSp.
		findViewById(R.id.writewenzhang_class_ly).setVisibility(View.GONE);
		findViewById(R.id.title_right_text).setOnClickListener(this);
		((TextView) findViewById(R.id.title_right_text)).setText("发送");
		((TextView) findViewById(R.id.title_text)).setText("写文章");
		gridView = (GridView) findViewById(R.id.writewenzhang_grid);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		editText = (EditText) findViewById(R.id.writewenzhang_content);
		titleEt = (EditText) findViewById(R.id.writewenzhang_title);
		titleEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the title, the field, the limit of 30 and this watcher to Util.checkMax
                // on every edit.
                Util.checkMax(WriteWenzhangActivity.this,s,titleEt,30,this);
            }
        });
		editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same check for the body, using a limit of 3000.
                Util.checkMax(WriteWenzhangActivity.this,s,editText,3000,this);
            }
        });
		classTv.setText("温馨提示：文章将发到"+className);
	}
	@Override
	public void onBackPressed() {
		// Back is intercepted whenever the title, body or photo list holds anything, so the user
		// chooses between saving and deleting the draft instead of losing the text.
		if (isSaveDraft()) {
			showDeletPop();
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Builds the exit popup. Its two buttons are relabelled as save draft and delete draft, and
	 * both end by finishing the activity.
	 */
	private void initDeletePop() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow = inflater.inflate(R.layout.delete_popup_window, null);
		mDeletePopupWindow = new PopupWindow(popupWindow, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mDeletePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDeletePopupWindow.setAnimationStyle(R.style.anim_pop);
		Button ok = (Button) popupWindow.findViewById(R.id.btn_pop_ok);
		Button no = (Button) popupWindow.findViewById(R.id.btn_pop_no);
		ok.setText("保存草稿");
		no.setText("删除草稿");
		popupWindow.findViewById(R.id.delet_pop_ly).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeletePopupWindow.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves before dismissing and finishing, so the draft reflects the current fields
				// at the moment of exit.
				saveDraft();
				mDeletePopupWindow.dismiss();
				finish();
			}
		});
		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes the stored draft for this user and class only. The text in the fields is
				// simply discarded with the activity.
				dbManage.delete(userId, "" + classId);
				mDeletePopupWindow.dismiss();
				finish();
			}
		});
	}

	private void showDeletPop() {
		((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				editText.getWindowToken(), 0);
		// Acts as a toggle: a second call while the popup is showing closes it.
		if (mDeletePopupWindow.isShowing()) {
			mDeletePopupWindow.dismiss();

		} else {
			mDeletePopupWindow.setFocusable(true);
			mDeletePopupWindow.showAtLocation((View) findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			if (isSaveDraft()) {
				showDeletPop();
			} else {
				finish();
			}
			break;
		case R.id.title_right_text:
			// Title and body are trimmed, so input made only of spaces counts as empty and is
			// rejected below with a toast.
			String content = editText.getText().toString().trim();
			String title = titleEt.getText().toString().trim();
			String content1 = content + "ss";
			EmojiFilter.filterEmoji(content1);
			if (TextUtils.isEmpty(content)) {
				ToastUtil.show(getApplication(), "正文不能为空");
				return;
			}
			if (TextUtils.isEmpty(title)) {
				ToastUtil.show(getApplication(), "标题不能为空");
				return;
			}
			// The progress dialog stays up until sending ends. Every success and failure path in
			// uploadImg and sendWenzhang dismisses it.
			customDialog.showToastBgProgress();
			MobclickAgent.onEvent(this,"send");
			// With no photos the article is posted at once. Otherwise the upload cursor and the
			// list of earlier upload results are reset first, so a retry starts again from the
			// first image.
			if (bitmaps.size()==0) {
				sendWenzhang(title, content);
			} else {
				currentPathPos = 0;
				if (imgpaths!=null) {
					imgpaths.clear();
				}
				String[] strings=bitmaps.toArray(new String[0]); 
				// Compression runs on a background task over copies of all paths.
				// asyncTaskListener receives the resulting paths and starts the upload chain.
				new BitmapCompressTask(asyncTaskListener, 2).execute(strings);
			}
			break;
		case R.id.btn_pop_camera:
			XXPermissions.with(this)
					.constantRequest()
					.permission(Permission.CAMERA,Permission.READ_EXTERNAL_STORAGE,Permission.WRITE_EXTERNAL_STORAGE)
					.request(new OnPermission() {

						@Override
						public void hasPermission(List<String> granted, boolean isAll) {
							// 用来存放图片的绝对路径
							curImgPath = MyApplication.cache_fileimg + System.currentTimeMillis() + ".jpg";
							File file = new File(curImgPath);
							// Missing parent folders are created so the camera app can write to
							// the path.
							if (!file.exists()) {
								file.getParentFile().mkdirs();
							}
							try{
								MyApplication.writeErrorLogToFile("【错误记录】curImgPath:"+curImgPath);
								// The file is shared through the app's FileProvider authority
								// rather than as a file URI. Any exception is written to the error
								// log and the popup is left open.
								Uri uri = FileProvider.getUriForFile(
										mContext,
										"com.renrenor.homework.fileprovider",
										file);
								System.out.println("======curImgUri:" + uri);
								// Request code 1 is the one onActivityResult checks to add the
								// captured photo.
								GetPhotoUtil.capture2(mContext, uri,1);
								mbottomPopupWindow.dismiss();
							} catch (Exception e) {
								MyApplication.writeErrorLogToFile("【错误记录】"+e.getMessage());
							}
						}

						@Override
						public void noPermission(List<String> denied, boolean quick) {
							// When the camera or storage permission is refused, a dialog offers to
							// open the system permission settings for this app.
							AlertDialog.Builder builder = new AlertDialog.Builder(WriteWenzhangActivity.this);
							builder.setTitle("授权管理");
							builder.setMessage("请先到权限设置中打开“相机”和“读写本机存储”权限。");
							builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									XXPermissions.gotoPermissionSettings(WriteWenzhangActivity.this);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							builder.show();
						}
					});


			break;
		case R.id.btn_pop_gallery:
			XXPermissions.with(mContext)
					.constantRequest()
					.permission(Permission.Group.STORAGE)
					.request(new OnPermission() {

						@Override
						public void hasPermission(List<String> granted, boolean isAll) {
							// The picker gets the current selection and the photo limit. A picker
							// result that comes back to this activity with code 100 is handled in
							// onNewIntent.
							Intent intent = new Intent(mContext, PhotoWallActivity.class);
							intent.putExtra("paths", bitmaps);
							intent.putExtra("type", 1);
							intent.putExtra("photoNum", photoNum);
							startActivity(intent);
							mbottomPopupWindow.dismiss();
						}

						@Override
						public void noPermission(List<String> denied, boolean quick) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle("授权管理");
							builder.setMessage("请先到权限设置中打开“读写本机存储”权限。");
							builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									XXPermissions.gotoPermissionSettings(mContext);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							builder.show();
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
	 * Returns true when the title or body has non-blank text or at least one photo is chosen. Both
	 * back paths use this to decide whether to offer the draft popup.
	 */
	private boolean isSaveDraft() {
		boolean needSave = false;
		String content = editText.getText().toString().trim();
		if (!TextUtils.isEmpty(titleEt.getText().toString().trim()) || !TextUtils.isEmpty(content)
				|| bitmaps.size() > 0) {
			needSave = true;
		}
		return needSave;
	}

	private void saveDraft() {
		String content = editText.getText().toString().trim();
		String title=titleEt.getText().toString().trim();
		// Stores the trimmed title and body plus the current photo paths under the same user and
		// class key that onCreate queries.
		dbManage.update(userId,""+classId, bitmaps, title, content);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int code = intent.getIntExtra("code", -1);
		switch (code) {
		// Code 100 replaces the selection with the delivered paths. The list is cleared first so
		// deselected photos disappear, and addImg drops repeated paths within the new list.
		case 100:
			ArrayList<String> list = intent.getStringArrayListExtra("paths");
			String[] strings=list.toArray(new String[0]);
			bitmaps.clear();
			adapter.addImg(strings);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// A successful capture adds the saved file to the grid. A media scan broadcast then lets
		// the system gallery list the new photo.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			adapter.addImg(curImgPath);
			// 通知系统图库更新一图片
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(curImgPath))));
		}
		// Request code 4 comes from the image pager opened by a grid tile. Its piclist, possibly
		// with photos removed, replaces the whole selection.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				bitmaps = (ArrayList<String>) intent.getSerializableExtra("piclist");
				adapter.setList(bitmaps);
			}
		}
	}

	/**
	 * Server paths collected from successful uploads, in upload order. The number of entries
	 * decides when every photo is uploaded.
	 */
	private ArrayList<ImgPathBean> imgpaths;
	/**
	 * Index into paths of the file being uploaded. It starts at 0 on each send and advances after
	 * each successful upload.
	 */
	private int currentPathPos;
	private String curImgPath;
	/**
	 * Compressed file paths returned by BitmapCompressTask, uploaded in array order.
	 */
	private String[] paths;
	BitmapCompressTask.ImgAsyncTaskListener asyncTaskListener = new BitmapCompressTask.ImgAsyncTaskListener() {

		@Override
		public void onBack(String[] strings) {
			paths = strings;
			// Uploads only the first file here. Each later upload is started from the previous
			// upload's success handler.
			if (paths != null && paths.length > 0) {
				uploadImg(paths[currentPathPos]);
			}
		}

	};

	/**
	 * 上传一张图片，全部上传完成后发送文章
	 * 
	 * @param pathStr
	 */
	private void uploadImg(String pathStr) {

		// The request handle is added to handles, which this activity inherits and does not read
		// in the code shown.
		final RequestHandle httpHandleimg = asyncHttpApi.upWenZhangimg(pathStr, userId,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							// A response without a state field, or with a state other than
							// SUCCESS, is treated as a failed upload.
							if (!response.isNull("state")) {
								if (response.getString("state").equals("SUCCESS")) {

									JSONArray jsonArray = response.getJSONArray("images");
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jSONObject = (JSONObject) jsonArray.get(i);
										// Only image entries flagged isOriginal are recorded. Each
										// one adds one ImgPathBean holding its server path and
										// original file name.
										if (jSONObject.getBoolean("isOriginal")) {
											String path = jSONObject.getString("path");
											String originFileName = jSONObject.getString("originFileName");
											ImgPathBean imgPathBean = new ImgPathBean();
											imgPathBean.setPath(path);
											imgPathBean.setTitle(originFileName);
											if (imgpaths == null) {
												imgpaths = new ArrayList<ImgPathBean>();
											}
											imgpaths.add(imgPathBean);
											// With three photos, the first two successes find size
											// 1 and 2 below 3 and upload the next file. The third
											// success reaches 3 and builds the article.
											if (imgpaths.size() >= bitmaps.size()) {
												for (int j = 0; j < imgpaths.size(); j++) {
													// Indices are numbered 0, 1, 2 and so on, following
													// the order in which uploads succeeded.
													imgpaths.get(j).setIndex(j);
												}
												String imgpath = "";
												for (int j = 0; j < imgpaths.size(); j++) {

													// Two uploaded paths a and b produce <img alt=""
													// src="a" /><img alt="" src="b" />, appended after
													// the trimmed body text.
													imgpath += "<img alt=\"\" src=\"" + imgpaths.get(j).getPath()
															+ "\" />";
												}

												String content = editText.getText().toString().trim() + imgpath;
												sendWenzhang(titleEt.getText().toString().trim(), content);
											} else {
												// Moves the cursor forward and uploads the next
												// compressed file, so uploads never run in parallel.
												currentPathPos++;
												uploadImg(paths[currentPathPos]);
											}
										}
									}

								} else {
									customDialog.dismiss();
									ToastUtil.show(WriteWenzhangActivity.this, "图片上传失败");
								}
							} else {
								customDialog.dismiss();
								ToastUtil.show(WriteWenzhangActivity.this,
										"图片上传失败");
							}
						} catch (JSONException e) {
							// A malformed response ends the chain in the same way as an HTTP
							// failure: the progress dialog closes and a failure toast is shown.
							customDialog.dismiss();
							ToastUtil.show(WriteWenzhangActivity.this, "图片上传失败");
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						customDialog.dismiss();
						ToastUtil.show(WriteWenzhangActivity.this, "图片上传失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							org.json.JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						customDialog.dismiss();
						ToastUtil.show(WriteWenzhangActivity.this, "图片上传失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						customDialog.dismiss();
						ToastUtil.show(WriteWenzhangActivity.this, "图片上传失败");
					}

				});
		handles.add(httpHandleimg);
	}
	/**
	 * Posts the article to the current class. After an upload chain, content already holds the img
	 * tags, so a retry through onRestart resends the same HTML.
	 */
	private void sendWenzhang(final String title, final String content) {
		final RequestHandle handle = asyncHttpApi.sendWenzhang(0, className, title, content, classId, 0, 0,
				new MyJsonHttpResponseHandler(this) {

					@Override
					public void onSuccess(JSONObject response) {
						customDialog.dismiss();
						ToastUtil.show(WriteWenzhangActivity.this, "发布成功");
						// After a successful post the stored draft is removed, so the next visit
						// starts empty. A result of -1 equals Activity.RESULT_OK.
						dbManage.delete(userId, ""+classId);
						setResult(-1);
						finish();
					}

					@Override
					protected void onFailure(String mes) {
						customDialog.dismiss();
						// Uploaded paths are dropped on failure, so a later attempt does not count
						// entries from this one.
						if (imgpaths != null) {
							imgpaths.clear();
						}
						ToastUtil.show(WriteWenzhangActivity.this, mes);
					}

					@Override
					protected void onRestart() {
						// When the handler calls onRestart, the same title and content are posted
						// again.
						sendWenzhang(title, content);
					}
				});
		handles.add(handle);

	}

	/**
	 * Serves the grid from the outer bitmaps field. It shows one tile per photo plus a trailing
	 * add tile while there are fewer than photoNum photos.
	 */
	private class MyAdapter extends BaseAdapter {
		public MyAdapter() {

		}

		public void addImg(String path) {
            // Skips a path that is already listed, so taking or picking the same file twice never
            // shows it twice.
            if (!bitmaps.contains(path)){
                bitmaps.add(path);
            }

			notifyDataSetChanged();
		}
		public void addImg(String[] paths){
			for (int i = 0; i <paths.length ; i++) {
				if (!bitmaps.contains(paths[i])){
					bitmaps.add(paths[i]);
				}
			}
			notifyDataSetChanged();
		}
		public void setList(ArrayList<String> lt){
			bitmaps=lt;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// With photoNum 4: no photos gives 1 (only the add tile), two photos give 3, and four
			// or more give 4 with no add tile.
			if (bitmaps != null && bitmaps.size() != 0) {
				if (bitmaps.size() > 0 && bitmaps.size() < photoNum) {
					return bitmaps.size() + 1;
				} else if (bitmaps.size() >= photoNum) {
					return photoNum;
				} else {
					return bitmaps.size();
				}
			}
			return 1;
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
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_createjob_img, null);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView.findViewById(R.id.item_createjob_img);
				ViewGroup.LayoutParams p = holder.imageView.getLayoutParams();
				p.width = ViewGroup.LayoutParams.MATCH_PARENT;
				// Four tiles share the row. For example, a width of 1080 with spacing 10 and side
				// margin 20 gives (1080 - 30 - 40) / 4 = 252, and tiles are made square by using
				// this value as the height.
				p.height = (getWindowManager().getDefaultDisplay().getWidth()
						- (int) (getResources().getDimension(R.dimen.img_horizontalSpacing) * 3)
						- (int) (getResources().getDimension(R.dimen.item_left_right) * 2)) / 4;
				holder.imageView.setLayoutParams(p);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder finalHolder = holder;
			// Any position past the last photo is the add tile. It shows the add drawable and
			// falls back to the same resource if loading fails.
			if (position >= bitmaps.size()) {
				String imageUri = "drawable://" + R.drawable.createjob_addimg_bg;
				ImageLoader.getInstance().displayImage(imageUri, holder.imageView,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_four), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								finalHolder.imageView.setImageResource(R.drawable.createjob_addimg_bg);

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});

				holder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the add tile toggles the bottom photo source popup, hiding the
						// keyboard before showing it.
						if (mbottomPopupWindow.isShowing()) {
							mbottomPopupWindow.dismiss();

						} else {
							((InputMethodManager) WriteWenzhangActivity.this.getSystemService(INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(editText.getWindowToken(), 0);
							mbottomPopupWindow.setFocusable(true);
							mbottomPopupWindow.showAtLocation((View) findViewById(R.id.title_back), Gravity.BOTTOM, 0, 0);
						}
					}
				});
			} else {
				// Photos are loaded from their local path with a file scheme.
				ImageLoader.getInstance().displayImage("file://"+bitmaps.get(position), holder.imageView,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_four), null);
				holder.imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the pager at the tapped photo with the full list. The result comes
						// back under request code 4 and replaces the selection.
						Intent intent = new Intent(WriteWenzhangActivity.this, ProImagePagerActivity.class);
						intent.putExtra("imagelist", bitmaps);
						intent.putExtra("currentNum", position);
						intent.putExtra("code", "isdelet");
						startActivityForResult(intent, 4);
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView imageView;
		}

	}
}
