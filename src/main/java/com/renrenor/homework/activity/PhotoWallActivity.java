/*
 * Shows a grid of device images, lets the user pick some, and on "完成" either forwards the picked
 * paths to a screen chosen by the int extra "type" or, for types 3, 6 and 7, uploads them one at a
 * time. An upload starts with BitmapCompressTask, whose listener uploads paths[currentPathPos]
 * with uploadFuJianImg (type 3) or uploadPhotoImg (types 6 and 7). A server reply that marks an
 * image as original leads to senAtt or senPhoto, and a successful reply there either starts the
 * next image or, once every image is done, opens the result screen. These steps share the state
 * currentPathPos, size, paths, bitmaps, bitmaps2 and imgpaths. Any failure hides ly and calls
 * uploadError, which can restart the batch with the images still left. onNewIntent switches the
 * grid between one folder and the latest photos.
 */
package com.renrenor.homework.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.PhotoWallAdapter;
import com.renrenor.homework.bean.ImgPathBean;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.task.BitmapCompressTask;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.Utility;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoWallActivity extends BaseActivity {
	private PhotoWallAdapter adapter;
	private GridView mPhotoWall;
	private TextView titleTV;
	private ArrayList<String> list;
	/**
	 * Replaced in onCreate by the "photoNum" extra, which has the same default, and then passed to
	 * the adapter.
	 */
	private int photoNum = 8;
	/**
	 * Picks the result screen on "完成": 0, 1, 2, 4 and 5 only forward the selection, 3 uploads as
	 * attachments, and 6 and 7 upload to the album. Any other value makes the click do nothing.
	 */
	private int type;
	/**
	 * Together with isLatest, this lets onNewIntent skip reloading a view that is already shown.
	 */
	private String currentFolder = null;// 当前相册名称
	private boolean isLatest = true;
	/**
	 * Holds pro and numTv during an upload; it is made visible when a batch starts and hidden when
	 * a step fails.
	 */
	private View ly;
	private ProgressBar pro;
	private TextView numTv;
	private int amUserId;
	/**
	 * Number of images in the current batch, used as the progress maximum and as the count of
	 * registered images that ends the batch.
	 */
	private int size;
	/**
	 * Compressed file paths handed back by BitmapCompressTask, indexed by currentPathPos.
	 */
	private String[] paths;
	/**
	 * Index of the image being uploaded; it is reset to 0 when a batch starts or is retried.
	 */
	private int currentPathPos;
	/**
	 * Gets one bean for each registered image, and the batch ends when its size reaches size.
	 */
	private ArrayList<ImgPathBean> imgpaths;
	/**
	 * Selected paths still waiting; each success removes the head, so size - bitmaps.size() is the
	 * number done so far.
	 */
	private ArrayList<String> bitmaps;
	private ArrayList<String> bitmaps2;
	/**
	 * Makes backAction send the latest-photo count and first image only on its first call.
	 */
	private boolean firstIn = true;
	BitmapCompressTask.ImgAsyncTaskListener asyncTaskListener = new BitmapCompressTask.ImgAsyncTaskListener() {

		@Override
		public void onBack(String[] tempImgAddress) {
			paths = tempImgAddress;
			// With a null or empty array no upload starts.
			if (paths != null && paths.length > 0) {
				// 压缩完成后按类型上传当前图片
				switch (type) {
				case 3:
					uploadFuJianImg(paths[currentPathPos]);
					break;
				case 6:
					uploadPhotoImg(paths[currentPathPos]);
					break;
				case 7:
					uploadPhotoImg(paths[currentPathPos]);
					break;
				}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_photo_wall);

		titleTV = (TextView) findViewById(R.id.title_text);

		ly = findViewById(R.id.photo_wall_ly);
		// Registering even an empty listener makes ly clickable, so it consumes taps made on it.
		ly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		pro = (ProgressBar) findViewById(R.id.photo_wall_pro);
		numTv = (TextView) findViewById(R.id.photo_wall_num);
		mPhotoWall = (GridView) findViewById(R.id.photo_wall_grid);
		// Loads up to the 100 newest images before the intent extras are read.
		list = getLatestImagePaths(100);
		Intent intent = this.getIntent();
		// This local shadows the field paths; it holds the preselected images that are passed to
		// the adapter.
		ArrayList<String> paths = intent.getStringArrayListExtra("paths");
		type = getIntent().getIntExtra("type", 0);
		amUserId = getIntent().getIntExtra("amUserId", 0);
		photoNum = getIntent().getIntExtra("photoNum", 8);
		adapter = new PhotoWallAdapter(this, paths, photoNum);
		adapter.setList(list);
		mPhotoWall.setAdapter(adapter);
		TextView titleTextView = (TextView) findViewById(R.id.title_right_text);
		titleTextView.setText("完成");
		bitmaps2 = new ArrayList<>();
		titleTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bitmaps = getSelectImagePaths();

				// The result code is 100 when there is a selection list and 101 when it is null.
				boolean falg = bitmaps != null;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("code", falg ? 100 : 101);
				intent.putStringArrayListExtra("paths", bitmaps);

				switch (type) {
				case 0:
					intent.setClass(PhotoWallActivity.this, CreateJobAct.class);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(PhotoWallActivity.this, WriteWenzhangActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(PhotoWallActivity.this, WriteShuoShuoActivity.class);
					startActivity(intent);
					break;
				// Starts an upload batch: reset the counters, show progress 0 of size, label image
				// 1, then compress every selected path with mode 2; the listener uploads once
				// compression is done. For example, 3 picks give max 3, progress 0 and
				// "正在上传第1张图片". With no picks it goes straight to StudentShaiActivity.
				case 3:
					if (bitmaps.size() > 0) {
						currentPathPos = 0;
						size = 0;
						if (imgpaths != null) {
							imgpaths.clear();
						}
						size = bitmaps.size();
						ly.setVisibility(View.VISIBLE);
						pro.setMax(size);
						pro.setProgress(currentPathPos);
						numTv.setText("正在上传第" + (currentPathPos + 1) + "张图片");
						String[] temps = bitmaps.toArray(new String[] {});
						new BitmapCompressTask(asyncTaskListener, 2).execute(temps);
					} else {

						intent.setClass(PhotoWallActivity.this, StudentShaiActivity.class);
						startActivity(intent);
					}
					break;
				case 4:
					intent.setClass(PhotoWallActivity.this, EditJobAct.class);
					startActivity(intent);
					break;
				case 5:
					intent.setClass(PhotoWallActivity.this, WriteJiaXiaoActivity.class);
					startActivity(intent);
					break;
				// Same batch start as type 3, but the upload goes to the album, and with no picks
				// it opens MainActivity.
				case 6:
					if (bitmaps.size() > 0) {
						currentPathPos = 0;
						size = 0;
						if (imgpaths != null) {
							imgpaths.clear();
						}
						size = bitmaps.size();
						ly.setVisibility(View.VISIBLE);
						pro.setMax(size);
						pro.setProgress(currentPathPos);
						numTv.setText("正在上传第" + (currentPathPos + 1) + "张图片");
						String[] temps = bitmaps.toArray(new String[] {});
						new BitmapCompressTask(asyncTaskListener, 2).execute(temps);
					} else {
						intent.setClass(PhotoWallActivity.this, MainActivity.class);
						startActivity(intent);
					}
					break;
				// Same batch start as type 6, but with no picks it opens PicListActivity.
				case 7:
					if (bitmaps.size() > 0) {
						currentPathPos = 0;
						size = 0;
						if (imgpaths != null) {
							imgpaths.clear();
						}
						size = bitmaps.size();
						ly.setVisibility(View.VISIBLE);
						pro.setMax(size);
						pro.setProgress(currentPathPos);
						numTv.setText("正在上传第" + (currentPathPos + 1) + "张图片");
						String[] temps = bitmaps.toArray(new String[] {});
						new BitmapCompressTask(asyncTaskListener, 2).execute(temps);
					} else {
						intent.setClass(PhotoWallActivity.this, PicListActivity.class);
						startActivity(intent);
					}
					break;
				}
			}
		});

		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				backAction();
			}
		});

	}

	/**
	 * Opens PhotoAlbumActivity, bringing an existing instance to the front, and passes type,
	 * amUserId, the current selection and bitmaps2 so that the album screen can hand them back.
	 * This activity is not finished.
	 */
	private void backAction() {
		Intent intent2 = new Intent(PhotoWallActivity.this, PhotoAlbumActivity.class);
		intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (firstIn) {
				// With an empty list no latest extras are sent, but firstIn is still cleared.
				if(list != null && list.size()>0){
					intent2.putExtra("latest_count", list.size());
					intent2.putExtra("latest_first_img", list.get(0));
				}
				
				firstIn = false;
				
			}
		intent2.putExtra("type", type);
		intent2.putExtra("amUserId", amUserId);
		intent2.putExtra("paths", adapter.getSelectionMap());
		intent2.putExtra("bitmaps2", bitmaps2);
		startActivity(intent2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and routed to backAction, so the default finish never runs.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 更新数据
	 * 
	 * @param mode
	 *            :创建相册还是取得最近照片
	 * @param folderPath
	 *            :要显示的相册名字
	 */
	private void updateView(int mode, String folderPath) {
		// 在更改数据前，必须先清除数据
		list.clear();
		adapter.notifyDataSetChanged();

		// Mode 100 shows one folder, with the title set to the last path segment, so
		// "/sdcard/DCIM/Camera" becomes "Camera". Mode 200 shows the latest photos, and any other
		// mode leaves the grid empty.
		if (mode == 100) {
			String folderName = folderPath.substring(folderPath.lastIndexOf(File.separator) + 1);
			titleTV.setText(folderName);
			list.addAll(getAllImagePathsByFolder(folderPath));
		} else if (mode == 200) {
			titleTV.setText("最近照片");
			list.addAll(getLatestImagePaths(100));
		}

		adapter.notifyDataSetChanged();
		// Scrolls back to the top only when there is something to show.
		if (list.size() > 0) {
			mPhotoWall.smoothScrollToPosition(0);
		}
	}

	/**
	 * 获取指定的相册图片的路径集合
	 * 
	 * @param folderPath
	 *            相册名字
	 * @return 图片的路径集合
	 */
	private ArrayList<String> getAllImagePathsByFolder(String folderPath) {
		// 相册名字
		File folder = new File(folderPath);
		// File.list() returns null when the path is not a directory or cannot be read, so both
		// that case and an empty folder give an empty list.
		String[] allFileNames = folder.list();
		if (allFileNames == null || allFileNames.length == 0) {
			return new ArrayList<String>();
		}
		ArrayList<String> imagePaths = new ArrayList<String>();
		// 遍历所有的文件，获取到每个图片的绝对路径
		for (int len = allFileNames.length - 1; len >= 0; len--) {
			if (Utility.isImage(allFileNames[len])) {
				imagePaths.add(folderPath + File.separator + allFileNames[len]);
			}
		}
		return imagePaths;
	}

	/**
	 * 取得最近照片的图片路径
	 * 
	 * @param num
	 *            ：要获取的数量
	 */
	private ArrayList<String> getLatestImagePaths(int num) {
		// Queries MediaStore for jpg, jpeg and png images, sorted by DATE_MODIFIED ascending, then
		// reads from the last row backward so the newest come first. With 250 matches and num 100,
		// it returns the 100 newest. Because of the do-while, even num 0 returns one path when any
		// row exists.
		ArrayList<String> paths = new ArrayList<String>();
		// 内容提供者地址
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// 获取内容解析者对象
		ContentResolver resolver = getContentResolver();
		// 获取游标
		Cursor cursor = resolver.query(images, new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpg", "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
		// The query can return null, and then the list comes back empty.
		if (cursor != null) {
			// 遍历获取的游标
			if (cursor.moveToLast()) {
				do {
					paths.add(cursor.getString(0));// _data:获取图片文件的绝对路径
				} while (paths.size() < num && cursor.moveToPrevious());
			}
			cursor.close();
		}
		return paths;
	}

	private ArrayList<String> getSelectImagePaths() {
		return adapter.getSelectionMap();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Code 100 comes with a folder path: the grid reloads when the latest photos are showing,
		// or when a non-null path differs from currentFolder. Code 200 loads the latest photos
		// only if they are not already shown, and any other code is ignored.
		int code = intent.getIntExtra("code", -1);
		if (code == 100) {
			// 通过文件夹路径显示照片
			String folderPath = intent.getStringExtra("folderPath");
			if (isLatest || folderPath != null && !folderPath.equals(currentFolder)) {
				currentFolder = folderPath;
				updateView(100, currentFolder);
				isLatest = false;
			}
		} else if (code == 200) {
			// 显示最新照片
			if (!isLatest) {
				updateView(200, null);
				isLatest = true;
			}
		}
	}

	/**
	 * Reports progress, for example size 5 with 3 left reads "已成功上传2张…剩余3张". Retry restarts the
	 * batch from index 0 with only the remaining bitmaps, compressing them again. bitmaps2 keeps
	 * the earlier successes.
	 */
	private void uploadError() {
		BanBenDialog.Builder builder = new BanBenDialog.Builder(PhotoWallActivity.this);
		builder.setTitle("上传失败了");
		builder.setMessage("您已成功上传" + (size - bitmaps.size()) + "张图片，剩余" + bitmaps.size() + "张上传失败。");
		builder.setR(R.drawable.jingao);
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				currentPathPos = 0;
				size = 0;
				if (imgpaths != null) {
					imgpaths.clear();
				}
				size = bitmaps.size();
				ly.setVisibility(View.VISIBLE);
				pro.setMax(size);
				pro.setProgress(currentPathPos);
				numTv.setText("正在上传第" + (currentPathPos + 1) + "张图片");
				String[] temps = bitmaps.toArray(new String[] {});
				new BitmapCompressTask(asyncTaskListener, 2).execute(temps);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 学生展示上传图片
	 * 
	 * @param filePath
	 */
	private void uploadFuJianImg(String filePath) {
		System.out.println("======================附件" + filePath);
		// Uploads one file. On state "SUCCESS", each image entry with isOriginal true triggers its
		// own senAtt call with the text after the last '/' of its path, so "a/b/c.jpg" gives
		// "c.jpg". A missing state, another state, no original entry or a JSON error all lead to
		// uploadError.
		RequestHandle handle = asyncHttpApi.upfujianimg(filePath, userId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] header, JSONObject json) {
				super.onSuccess(status, header, json);
				try {
					// isNull is true both when "state" is absent and when it is JSON null.
					if (!json.isNull("state")) {
						String result = json.getString("state");
						boolean sent = false;

						if (result.equals("SUCCESS")) {
							JSONArray array = json.getJSONArray("images");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = (JSONObject) array.get(i);
								boolean isOriginal = object.getBoolean("isOriginal");
								if (isOriginal) {
									String path = object.getString("path");
									String filename = path.substring(path.lastIndexOf("/") + 1);
									String titlename = object.getString("originFileName");
									// This local shadows the field size and holds only the
									// reported byte count.
									long size = object.getLong("size");
									senAtt(titlename, filename, size, amUserId);
									sent = true;
								}

							}

						}
						if (!sent) {
							ly.setVisibility(View.GONE);
							uploadError();
						}
					} else {
						ly.setVisibility(View.GONE);
						uploadError();
					}
				} catch (JSONException e) {
					ly.setVisibility(View.GONE);
					uploadError();
					e.printStackTrace();
				}
			}

			// The three onFailure overloads cover plain-text, array and object error bodies, and
			// each one hides ly and shows uploadError.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				ly.setVisibility(View.GONE);
				uploadError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ly.setVisibility(View.GONE);
				uploadError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ly.setVisibility(View.GONE);
				uploadError();
			}
		});
		handles.add(handle);
	}

	/**
	 * 上传班级相册的图片
	 * 
	 * @param filePath
	 *            上传的图片地址
	 */
	private void uploadPhotoImg(String filePath) {
		System.out.println("======================相册" + filePath);
		// Same flow as uploadFuJianImg, except that original entries go to senPhoto and no file
		// size is read.
		RequestHandle handle = asyncHttpApi.upXiangCeimg(filePath, userId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject json) {
				super.onSuccess(status, headers, json);
				try {
					if (!json.isNull("state")) {
						String result = json.getString("state");
						boolean sent = false;
						if (result.equals("SUCCESS")) {
							JSONArray array = json.getJSONArray("images");
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = (JSONObject) array.get(i);
								boolean isOriginal = obj.getBoolean("isOriginal");
								if (isOriginal) {
									String path = obj.getString("path");
									String filename = path.substring(path.lastIndexOf("/") + 1);
									String titlename = obj.getString("originFileName");
									senPhoto(titlename, filename, amUserId);
									sent = true;
								}

							}

						}
						if (!sent) {
							ly.setVisibility(View.GONE);
							uploadError();
						}

					} else {
						ly.setVisibility(View.GONE);
						uploadError();
					}
				} catch (JSONException e) {
					ly.setVisibility(View.GONE);
					uploadError();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

				super.onFailure(statusCode, headers, responseString, throwable);
				ly.setVisibility(View.GONE);
				uploadError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
				ly.setVisibility(View.GONE);
				uploadError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
				ly.setVisibility(View.GONE);
				uploadError();
			}
		});
		handles.add(handle);
	}

	/**
	 * 上传照片
	 * 
	 * @param titlename
	 *            上传的图片名字
	 * @param filename
	 *            上传的资源名字
	 * @param amUserId
	 *            发布对象id
	 */
	private void senPhoto(final String titlename, final String filename, final int amUserId) {
		// Registers an uploaded file under classId. On success it moves the head of bitmaps into
		// bitmaps2 and records a bean. Once imgpaths reaches size, it numbers the beans 0 to n-1
		// and opens MainActivity for type 6 or PicListActivity for type 7. Otherwise it advances
		// to the next image. For example, with size 3 the first success sets pos 1 and progress 1,
		// labels "第2张" and uploads paths[1].
		RequestHandle handle = asyncHttpApi.uploadXiangCeImg(titlename, filename, amUserId, classId, new MyJsonHttpResponseHandler(PhotoWallActivity.this) {

			@Override
			public void onSuccess(JSONObject jsonObj) {
				bitmaps2.add("file://" + bitmaps.get(0));
				bitmaps.remove(0);
				ImgPathBean bean = new ImgPathBean();
				bean.setPath(filename);
				bean.setTitle(titlename);
				if (imgpaths == null) {
					imgpaths = new ArrayList<ImgPathBean>();
				}
				imgpaths.add(bean);
				if (imgpaths.size() >= size) {
					for (int i = 0; i < imgpaths.size(); i++) {
						imgpaths.get(i).setIndex(i);
					}
					adapter.notifyDataSetChanged();
					System.out.println("kkkkkkkkkkkkkkkkkkkkk");
					if (type == 6) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// This intent carries the 100/101 flag under "type" rather than "code";
						// bitmaps2 is set in onCreate, so the value is 100.
						intent.putExtra("type", bitmaps2 != null ? 100 : 101);
						intent.putStringArrayListExtra("paths", bitmaps2);
						intent.setClass(PhotoWallActivity.this, MainActivity.class);
						startActivity(intent);
					} else if (type == 7) {
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("code", bitmaps2 != null ? 100 : 101);
						intent.putStringArrayListExtra("paths", bitmaps2);
						intent.setClass(PhotoWallActivity.this, PicListActivity.class);
						startActivity(intent);
					}
				} else {
					currentPathPos++;
					ly.setVisibility(View.VISIBLE);
					pro.setMax(size);
					pro.setProgress(currentPathPos);
					numTv.setText("正在上传第" + (currentPathPos + 1) + "张图片");
					uploadPhotoImg(paths[currentPathPos]);
					// Hands the shrunken waiting list to the adapter so the grid reflects the
					// images not yet uploaded.
					adapter.setSelectionMap(bitmaps);
					adapter.notifyDataSetChanged();
				}

			}

			@Override
			protected void onFailure(String msg) {
				ly.setVisibility(View.GONE);
				uploadError();

			}

			@Override
			protected void onRestart() {
				senPhoto(titlename, filename, amUserId);

			}
		});
		handles.add(handle);
	}

	/**
	 * 学生展示发表
	 * 
	 * @param titlename
	 *            上传的图片名
	 * @param filename
	 *            现在上传的资源
	 * @param fileSize
	 *            文件大小
	 * @param amUserId
	 *            发表对象
	 */
	private void senAtt(final String titlename, final String filename, final long fileSize, final int amUserId) {
		// Registers an attachment with its byte size and a fixed 0. It follows the same success
		// bookkeeping as senPhoto, but a finished batch always opens StudentShaiActivity, and the
		// next step calls uploadFuJianImg.
		RequestHandle handle = asyncHttpApi.sendAtts(titlename, filename, fileSize, 0, amUserId, new MyJsonHttpResponseHandler(PhotoWallActivity.this) {

			@Override
			public void onSuccess(JSONObject jsonObj) {
				bitmaps2.add("file://" + bitmaps.get(0));
				bitmaps.remove(0);
				ImgPathBean bean = new ImgPathBean();
				bean.setPath(filename);
				bean.setTitle(titlename);
				if (imgpaths == null) {
					imgpaths = new ArrayList<ImgPathBean>();
				}
				imgpaths.add(bean);
				if (imgpaths.size() >= size) {
					for (int i = 0; i < imgpaths.size(); i++) {
						imgpaths.get(i).setIndex(i);
					}
					adapter.notifyDataSetChanged();
					System.out.println("kkkkkkkkkkkkkkkkkkkkk");
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("code", bitmaps2 != null ? 100 : 101);
					intent.putStringArrayListExtra("paths", bitmaps2);
					intent.setClass(PhotoWallActivity.this, StudentShaiActivity.class);
					startActivity(intent);
				} else {
					currentPathPos++;
					ly.setVisibility(View.VISIBLE);
					pro.setMax(size);
					pro.setProgress(currentPathPos);
					numTv.setText("正在上传第" + (currentPathPos + 1) + "张图片");
					uploadFuJianImg(paths[currentPathPos]);
					adapter.setSelectionMap(bitmaps);
					adapter.notifyDataSetChanged();
				}

			}

			@Override
			protected void onFailure(String msg) {
				ly.setVisibility(View.GONE);
				uploadError();

			}

			@Override
			protected void onRestart() {
				senAtt(titlename, filename, fileSize, amUserId);

			}
		});
		handles.add(handle);
	}
}
