/*
 * Lets the user compose homework for the logged-in user's current class and publish it either as
 * text with attached photos or as a single recorded voice clip. onCreate loads the class, the
 * subject list (see setsubject), a default finish time and any saved text draft. MyAdapter shows
 * the local image paths held in `bitmaps` plus an add tile, and the popups and result callbacks
 * change that list, `contentType`, `voicePath` and `currentSubjectPos`. Publishing text compresses
 * the images through BitmapCompressTask, uploads them one after another in uploadImg and then
 * calls createImgJob. Publishing voice runs uploadVoice and then createVoiceJob. Leaving with
 * unsent text or images offers to save or delete a draft kept in CreateJobDBManage, keyed by user
 * id and class id.
 */
package com.renrenor.homework.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.BaseListAdapter;
import com.renrenor.homework.bean.HomeWork;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.ImgPathBean;
import com.renrenor.homework.db.CreateJobDBManage;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.task.BitmapCompressTask;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.EmojiFilter;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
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

/**
 * Acts as the single click handler for the title bar, the photo-source popup buttons, the mode
 * switch and the voice controls; list rows and popup shades use their own anonymous listeners.
 */
public class CreateJobAct extends BaseActivity implements OnClickListener {
	/**
	 * Its image reflects the current mode: it is set to the keyboard icon whenever contentType
	 * becomes 2 and to the voice icon whenever it returns to 1.
	 */
	private ImageView swicth_Iv;
	private GridView gridView;
	private EditText editText;
	private MyAdapter adapter;
	/**
	 * Starts as the subject list from LoginSp, then gets an extra "朗读" entry with the same id for
	 * every subject whose name contains 语文 or 英语; currentSubjectPos and the subject popup both
	 * index into this list.
	 */
	private ArrayList<IdNameBody> Subjectbodies;// 科目数据
	/**
	 * Date string handed to and returned by CalendarViewActivity, shown through
	 * DateTool.getseletTime and converted to a long by DateTool.timeDate2Long2 only when the job
	 * is created.
	 */
	private String finishTime;// 作业完成时间
	private TextView finishtime_tv, class_tv;
	/**
	 * Index into Subjectbodies, or -1 when the user has no subjects; the create methods map a
	 * negative value to an empty subject name and subject id 0.
	 */
	private int currentSubjectPos;// 当前item
	/**
	 * Kept in the saved instance state because the camera result comes back through
	 * onActivityResult and must find the file even if the activity was recreated meanwhile.
	 */
	private String curImgPath;// 当前拍摄的照片路径
	private TextView subjectTv, publishbtn, titleView;
	private PopupWindow mBottomPopupWindow;
	private PopupWindow popupWindow;
	/**
	 * Local file paths of the chosen images, deduplicated by MyAdapter.addImg. The grid adapter,
	 * the draft, the compression task and the upload completion check all read this same list.
	 */
	private ArrayList<String> bitmaps;
	private int currentClassId;// 当前班级id
	private View phototextLy, voiceLy; // 图文布局、语音布局
	private ImageView voice_speaker, voice_play;
	private View voicePlay;// 播放语音布局
	private TextView voicetime_tv;
	private String voicePath;// 语音文件路径
	/**
	 * Only mode 1 is ever written as a draft or prompts for one on exit.
	 */
	private int contentType = 1; // 作业内容类型 1:图文 2:语音
	/**
	 * Recording length from RecordActivity's "time" extra; shown with a ″ mark and sent with the
	 * voice job.
	 */
	private int voiceFinishTime;// 作业语音时间
	Activity mContext;

	SharedPreferences bimtapSp;
	/**
	 * Compressed copies of `bitmaps` in the same order, indexed by currentPathPos during the
	 * sequential upload.
	 */
	private String[] paths; // 图片压缩之后的路径
	/**
	 * Reset to 0 before each compression run and advanced by one after every successful upload.
	 */
	private int currentPathPos; // 当前图片路径ID
	/**
	 * Server file names collected so far; cleared before each image publish and when job creation
	 * fails, so a retry uploads every image again.
	 */
	private ArrayList<ImgPathBean> imgPaths;// 上传到服务器返回的图片路径
	private CreateJobDBManage dbManage; // 作业草稿
	PopupWindow mDeletePopupWindow;
	PopupWindow mVoiceDeletePopupWindow;
	/**
	 * Receives the compressed paths once BitmapCompressTask finishes and starts the upload chain
	 * with the first path; a null or empty array starts no upload.
	 */
	BitmapCompressTask.ImgAsyncTaskListener asyncTaskListener = new BitmapCompressTask.ImgAsyncTaskListener() {

		@Override
		public void onBack(String[] imagePaths) {
			paths = imagePaths;
			if (imagePaths != null && imagePaths.length > 0) {
				uploadImg(paths[currentPathPos]);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path before anything else so a pending capture result still
		// refers to the right file.
		if (savedInstanceState != null) {
			curImgPath = savedInstanceState.getString("curImgPath");
		}
		setContentView(R.layout.layout_createjob);
		bitmaps = new ArrayList<String>();
		bimtapSp = this.getSharedPreferences("bitmaps", MODE_PRIVATE);
		dbManage = CreateJobDBManage.getInstance(this);
		initView();
		// The class id becomes part of the draft key and is sent with the created job.
		currentClassId = LoginSp.getInstance(this).getChildClass().getId();

		String classname = LoginSp.getInstance(this).getChildClass().getName();
		class_tv.setText("温馨提示：作业将发给" + classname + "的学生和家长");

		// Default deadline derived by DateTool from the current time; the user can replace it
		// through the calendar screen.
		finishTime = DateTool.getCreatJobfinishTime(System.currentTimeMillis() );
		finishtime_tv.setText(DateTool.getseletTime(finishTime) );
		// setsubject has to run before the draft is loaded, because setDraft matches the draft
		// title against the finished subject list.
		currentSubjectPos = 0;
		setsubject();

		// At most one draft is looked up, keyed by the user id and the class id as a string.
		HomeWork work_draft = dbManage.query(userId,
				String.valueOf(currentClassId));
		if (work_draft != null) {
			setDraft(work_draft);
		}

		// The three popups are built once here and only shown or dismissed later; mContext is set
		// last but is read only from click and permission callbacks that run after onCreate.
		initPopup();
		initDeletePop();
		initVoiceDeletePop();
		mContext = this;
	}

	/**
	 * Builds the full-screen bottom sheet offering camera, gallery and cancel; its buttons are
	 * routed to onClick, and tapping the shaded area dismisses it.
	 */
	private void initPopup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuview = inflater.inflate(R.layout.createjob_popup_window, null);
		mBottomPopupWindow = new PopupWindow(menuview,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的背景
		mBottomPopupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		mBottomPopupWindow.setAnimationStyle(R.style.anim_pop);
		// 找到弹出窗体的控件按钮
		Button btn_camera = (Button) menuview.findViewById(R.id.btn_pop_camera);
		Button btn_gallery = (Button) menuview
				.findViewById(R.id.btn_pop_gallery);
		// 阴影布局，点击关闭
		View yingyingLy = menuview
				.findViewById(R.id.job_pop_ly);

		yingyingLy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBottomPopupWindow.dismiss();
			}
		});
		Button btn_cancel = (Button) menuview.findViewById(R.id.btn_pop_cancle);
		btn_camera.setOnClickListener(this);
		btn_gallery.setOnClickListener(this);

		btn_cancel.setOnClickListener(this);
	}

	/**
	 * Restores text and images only for text drafts (contentType 1). The saved title is compared
	 * with each subject name plus "作业", which is the form saveDraft writes; if nothing matches,
	 * the default subject stays selected. The grid adapter reads `bitmaps` directly, so it shows
	 * the restored images the next time it draws.
	 */
	private void setDraft(HomeWork draft) {
		contentType = draft.getContentType();
		if (contentType == 1) {
			editText.setText(draft.getAmContent());
			if (draft.getImageUrls() != null) {
				bitmaps = draft.getImageUrls();
			}
			if (Subjectbodies != null && Subjectbodies.size() > 0) {
				for (int i = 0; i < Subjectbodies.size(); i++) {
					if (draft.getTitle().equals(
							Subjectbodies.get(i).getName() + "作业")) {
						currentSubjectPos = i;
						subjectTv.setText(Subjectbodies.get(currentSubjectPos)
								.getName() + "作业");
						titleView.setText(Subjectbodies.get(currentSubjectPos)
								.getName() + "作业");
					}
				}
			} else {
				titleView.setText("作业");
				subjectTv.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Loads the subjects and sets the title from currentSubjectPos, which is 0 on first use, then
	 * appends the reading entries and decides whether the subject label opens a picker.
	 */
	public void setsubject() {
		Subjectbodies = LoginSp.getInstance(this).getSubjectInfo();

		if (Subjectbodies != null && Subjectbodies.size() > 0) {
			subjectTv.setText(Subjectbodies.get(currentSubjectPos).getName()
					+ "作业");
			titleView.setText(Subjectbodies.get(currentSubjectPos).getName()
					+ "作业");

			// Iterates over a copy, because each appended entry's name still contains the matched
			// subject; looping over the growing list itself would match the new entries again and
			// never end. Example: [语文, 数学] becomes [语文, 数学, 语文朗读], and the new entry keeps the 语文
			// id.
			ArrayList<IdNameBody> temp = new ArrayList<IdNameBody>();
			temp.addAll(Subjectbodies);
			for (int i = 0; i < temp.size(); i++) {
				if (temp.get(i).getName().contains("语文")
						|| temp.get(i).getName().contains("英语")) {
					IdNameBody moring_idbody = new IdNameBody();
					moring_idbody.setName(temp.get(i).getName() + "朗读");
					moring_idbody.setId(temp.get(i).getId());
					Subjectbodies.add(moring_idbody);
				}
			}

			// The arrow and the click listener are added only when there is something to choose
			// between; a single subject leaves the label inert.
			if (Subjectbodies.size() > 1) {
				// 存在多科目
				Drawable drawable = getResources()
						.getDrawable(R.drawable.up);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				subjectTv.setCompoundDrawables(null, null, drawable, null);
				subjectTv.setOnClickListener(this);
			} else {
				subjectTv.setCompoundDrawables(null, null, null, null);
				subjectTv.setOnClickListener(null);
			}
		} else {
			// With no subjects, -1 marks "no subject", the title falls back to plain "作业" and the
			// subject label is hidden.
			currentSubjectPos = -1;
			subjectTv.setCompoundDrawables(null, null, null, null);
			subjectTv.setOnClickListener(null);
			titleView.setText("作业");
			subjectTv.setVisibility(View.GONE);
		}

	}

	/**
	 * Looks up and wires every view; the text/photo layout starts visible and the voice layout
	 * hidden until a recording exists.
	 */
	private void initView() {
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.createjob_finishtime_ly).setOnClickListener(this);
		findViewById(R.id.createjob_voice_delete).setOnClickListener(this);
		swicth_Iv = (ImageView) findViewById(R.id.createjob_swicth_ly);
		swicth_Iv.setOnClickListener(this);
		subjectTv = (TextView) findViewById(R.id.createjob_suject_text);
		subjectTv.setOnClickListener(this);
		publishbtn = (TextView) findViewById(R.id.title_right_text);
		publishbtn.setOnClickListener(this);
		publishbtn.setText("发布");
		titleView = (TextView) findViewById(R.id.title_text);

		// 图文布局、语音布局
		phototextLy = findViewById(R.id.createjob_phototext_ly);
		phototextLy.setVisibility(View.VISIBLE);
		voiceLy = findViewById(R.id.createjob_voice_ly);
		voiceLy.setVisibility(View.GONE);
		voicePlay = (View) findViewById(R.id.createjob_voice_play);
		voicePlay.setOnClickListener(this);
		voicetime_tv = (TextView) findViewById(R.id.createjob_voice_time);
		voice_speaker = (ImageView) findViewById(R.id.createjob_voice_speaker);
		voice_play = (ImageView) findViewById(R.id.createjob_voice_palyIv);
		class_tv = (TextView) findViewById(R.id.createjob_class_text);
		finishtime_tv=(TextView)findViewById(R.id.createjob_finishtime_text);
		gridView = (GridView) findViewById(R.id.createjob_grid);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);

		editText = (EditText) findViewById(R.id.createjob_edit);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Util.checkMax enforces the 500-character limit on the edited text and also
				// receives this watcher.
				Util.checkMax(CreateJobAct.this, s, editText, 500, this);
			}
		});
	}

	/**
	 * The hardware back key follows the same rule as the title back button: ask about the draft
	 * only when isSaveDraft reports unsent text or images.
	 */
	@Override
	public void onBackPressed() {
		if (isSaveDraft()) {
			showDeletePop();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the exit popup whose buttons save or delete the draft; both actions close the
	 * activity, while tapping the shade only dismisses the popup.
	 */
	private void initDeletePop() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.delete_popup_window, null);
		mDeletePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的背景
		mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		mDeletePopupWindow.setAnimationStyle(R.style.anim_pop);
		// 找到弹出窗体的控件按钮
		Button btn_ok = (Button) view.findViewById(R.id.btn_pop_ok);
		Button btn_no = (Button) view.findViewById(R.id.btn_pop_no);
		btn_ok.setText("保存草稿");
		btn_no.setText("删除草稿");
		// 阴影布局
		View yingyingLy = view
				.findViewById(R.id.delet_pop_ly);

		yingyingLy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mDeletePopupWindow.dismiss();
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The draft is written before finish so that the current text, images and subject
				// are stored.
				saveDraft();
				mDeletePopupWindow.dismiss();
				finish();

			}
		});

		btn_no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Deleting removes the stored row for this user and class, not just the current
				// edits, then closes the screen.
				dbManage.delete(userId, String.valueOf(currentClassId));
				mDeletePopupWindow.dismiss();
				finish();

			}
		});
	}

	/**
	 * Toggles the draft popup, hiding the soft keyboard first.
	 */
	private void showDeletePop() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		if (mDeletePopupWindow.isShowing()) {
			mDeletePopupWindow.dismiss();
		} else {
			mDeletePopupWindow.setFocusable(true);
			mDeletePopupWindow.showAtLocation(
					(View) findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);

		}
	}

	/**
	 * Builds the confirm popup for deleting the recording; it reuses the same layout as the draft
	 * popup, with a 1x1 bitmap as its background.
	 */
	private void initVoiceDeletePop() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.delete_popup_window, null);
		mVoiceDeletePopupWindow = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的背景
		mVoiceDeletePopupWindow.setBackgroundDrawable(new BitmapDrawable(
				getResources(), Bitmap.createBitmap(1, 1, Config.ARGB_8888)));
		mVoiceDeletePopupWindow.setAnimationStyle(R.style.anim_pop);
		// 找到弹出窗体的控件按钮
		Button btn_ok = (Button) view.findViewById(R.id.btn_pop_ok);
		Button btn_no = (Button) view.findViewById(R.id.btn_pop_no);
		btn_ok.setText("删除");
		btn_no.setText("取消");
		// 阴影布局
		View yingyingLy = view
				.findViewById(R.id.delet_pop_ly);

		yingyingLy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mVoiceDeletePopupWindow.dismiss();
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mVoiceDeletePopupWindow.dismiss();
				// 删除
				File f = new File(voicePath);
				if (f.exists()) {
					if (f.delete()) {
						voicePath = null;
						voiceLy.setVisibility(View.GONE);
						phototextLy.setVisibility(View.VISIBLE);
						contentType = 1;
						swicth_Iv.setImageResource(R.drawable.chat_voice_button);

					} else {
						ToastUtil.show(getApplication(), "删除失败");
					}
				} else {
					voicePath = null;
					contentType = 1;
					swicth_Iv.setImageResource(R.drawable.chat_voice_button);
					voiceLy.setVisibility(View.GONE);
					phototextLy.setVisibility(View.VISIBLE);
				}

			}
		});

		btn_no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mVoiceDeletePopupWindow.dismiss();

			}
		});
	}

	/**
	 * Toggles the voice-delete confirmation; onClick opens it only while voicePath is non-empty.
	 */
	private void showVoiceDeletePop() {

		if (mVoiceDeletePopupWindow.isShowing()) {
			mVoiceDeletePopupWindow.dismiss();
		} else {
			mVoiceDeletePopupWindow.setFocusable(true);
			mVoiceDeletePopupWindow.showAtLocation(
					(View) findViewById(R.id.title_text), Gravity.BOTTOM, 0, 0);

		}
	}

	/**
	 * The camera and gallery branches both ask for camera and storage permissions; on refusal they
	 * show a dialog that can open the system permission settings.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pop_camera:// 拍照
			XXPermissions.with(mContext).constantRequest()
					.permission("android.permission.CAMERA",
							"android.permission.READ_EXTERNAL_STORAGE",
							"android.permission.WRITE_EXTERNAL_STORAGE")
					.request(new OnPermission() {

						@Override
						public void hasPermission(List<String> granted,
								boolean isAll) {
							// Each capture gets a new timestamp-named file in the app's image
							// cache directory, and missing parent directories are created first.
							curImgPath = MyApplication.cache_fileimg
									+ System.currentTimeMillis() + ".jpg";
							File imgFile = new File(curImgPath);
							if (!imgFile.exists()) {
								imgFile.getParentFile().mkdirs();
							}
							try {
								// The file is exposed to the camera app through the FileProvider
								// authority; capture2 is called with request code 1, which
								// onActivityResult handles by adding curImgPath to the grid.
								Uri uri = FileProvider.getUriForFile(mContext,
										"com.renrenor.homework.fileprovider",
										imgFile);
								GetPhotoUtil.capture2(mContext, uri, 1);
								mBottomPopupWindow.dismiss();
							} catch (Exception e) {
								Log.e(getCallingActivity().getClassName(),
										"hasPermission: ", e);
								MyApplication.writeErrorLogToFile("【CreateJobAct 错误记录】"
										+ e.getMessage());
							}
						}

						@Override
						public void noPermission(List<String> denied,
								boolean quick) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setTitle("授权管理");
							builder.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
							builder.setPositiveButton("去开启",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											XXPermissions
													.gotoPermissionSettings(mContext);
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
							builder.show();
						}
					});
			break;
		case R.id.btn_pop_cancle:// 取消
			mBottomPopupWindow.dismiss();
			break;
		case R.id.btn_pop_gallery:// 相册
			XXPermissions.with(mContext).constantRequest()
					.permission("android.permission.CAMERA",
							"android.permission.READ_EXTERNAL_STORAGE",
							"android.permission.WRITE_EXTERNAL_STORAGE")
					.request(new OnPermission() {

						@Override
						public void hasPermission(List<String> granted,
								boolean isAll) {
							// The photo wall receives the current selection, and no result is
							// requested here; onNewIntent handles an intent carrying code 100 and
							// a "paths" list.
							Intent intent = new Intent(mContext,
									PhotoWallActivity.class);
							intent.putExtra("paths", bitmaps);
							startActivity(intent);
							mBottomPopupWindow.dismiss();
						}

						@Override
						public void noPermission(List<String> denied,
								boolean quick) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setTitle("授权管理");
							builder.setMessage("请先到权限设置中打开“读写本机存储”权限。");
							builder.setPositiveButton("去开启",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											XXPermissions
													.gotoPermissionSettings(mContext);
											dialog.dismiss();
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
							builder.show();
						}
					});
			break;
		case R.id.createjob_finishtime_ly:// 选择完成时间
			Intent intent1 = new Intent(this, CalendarViewActivity.class);
			intent1.putExtra("time", finishTime);
			// Request code 7 is matched in onActivityResult to replace finishTime.
			startActivityForResult(intent1, 7);
			break;
		// The label's arrow turns downward while the picker is open; showPopWindow and the picker
		// rows restore the upward arrow when it closes.
		case R.id.createjob_suject_text:// 科目列表

			// 收起键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			Drawable downdrawable = getResources().getDrawable(
					R.drawable.downone);
			downdrawable.setBounds(0, 0, downdrawable.getMinimumWidth(),
					downdrawable.getMinimumHeight());
			subjectTv.setCompoundDrawables(null, null, downdrawable, null);
			showPopWindow();
			break;
		// In text mode with no recording yet, opens RecordActivity (request 10) with the current
		// title; if a recording already exists, only the layout switches. In voice mode, switching
		// back keeps voicePath so the clip can be shown again.
		case R.id.createjob_swicth_ly:// 切换布局
			if (contentType == 1) {
				if (TextUtils.isEmpty(voicePath)) {
					Intent intent = new Intent(this, RecordActivity.class);
					intent.putExtra("subject", titleView.getText()
							.toString());
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.pop_in, 0);
				} else {
					phototextLy.setVisibility(View.GONE);
					voiceLy.setVisibility(View.VISIBLE);
					swicth_Iv
							.setImageResource(R.drawable.work_jianpan_button);
					contentType = 2;
				}
			} else {
				voiceLy.setVisibility(View.GONE);
				phototextLy.setVisibility(View.VISIBLE);
				swicth_Iv.setImageResource(R.drawable.chat_voice_button);
				contentType = 1;
			}

			break;
		case R.id.title_right_text:// 发布作业
			if (contentType == 1) {// 发布图文作业
				String content = editText.getText().toString().trim();
				// Filters the text with two characters appended and subtracts those two from the
				// result's length; any difference means EmojiFilter removed characters. Example:
				// "abc" becomes "abcss", length 5, minus 2 is 3, equal to the original, so it
				// passes.
				if (EmojiFilter.filterEmoji(content + "ss").length() - 2 != content
						.length()) {
					ToastUtil.show(this, "暂不支持发送表情");
					return;
				} else if (TextUtils.isEmpty(content) && bitmaps.size() == 0) {
					ToastUtil.show(getApplication(), "文字或图片不能为空");
				} else if (TextUtils.isEmpty(finishTime)) {
					ToastUtil.show(getApplication(), "完成时间不能为空");
				} else {
					// The progress dialog opened here is dismissed by the upload or create failure
					// handlers, or by createImgJob's success.
					customDialog.showToastBgProgress();
					MobclickAgent.onEvent(this, "send");
					// 开始上传
					if (bitmaps.size() == 0) {
						// 只有文字发布作业
						createImgJob(content, null);
					} else {
						// 将图片上传到服务器，上传完成之后，再创建作业
						currentPathPos = 0;
						if (imgPaths != null) {
							imgPaths.clear();
						}
						String[] bitmapArr = (String[]) bitmaps
								.toArray(new String[0]);
						// Compression runs off the UI thread; its result arrives in
						// asyncTaskListener.onBack, which starts uploadImg.
						new BitmapCompressTask(asyncTaskListener, 2)
								.execute(bitmapArr);
					}

				}
			} else if (contentType == 2) {// 发布语音作业

				// Voice mode needs a recording and a deadline; uploadVoice opens its own progress
				// dialog.
				if (TextUtils.isEmpty(voicePath)) {
					ToastUtil.show(getApplication(), "录音不能为空");

				} else if (TextUtils.isEmpty(finishTime)) {
					ToastUtil.show(getApplication(), "完成时间不能为空");
				} else {
					// 开始上传
					MobclickAgent.onEvent(this, "send");
					uploadVoice();
				}

			}

			break;
		case R.id.title_back: // 关闭作业页面
			if (isSaveDraft()) {
				// 询问是否保存草稿，删除草稿
				showDeletePop();
			} else {
				finish();
			}

			break;
		case R.id.createjob_voice_delete:// 删除语音
			if (!TextUtils.isEmpty(voicePath)) {
				showVoiceDeletePop();
			}
			break;
		case R.id.createjob_voice_play:// 播放录音
			// Plays the local recording only if ByteUtil.checkFile accepts the file. Otherwise a
			// toast reports it missing.
			File file = new File(voicePath);
			if (ByteUtil.checkFile(file)) {
				// file 存在
				try {
					VoicePlayUtil.playVoicelocal(voicePath, voice_speaker,
							true, -1,
							VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
					// The listener is set through the class rather than an instance, so these
					// callbacks replace whatever listener was set before; start and finish switch
					// the time colour and the play icon.
					VoicePlayUtil.listener = new VoicePlayUtil.PlayListener() {

						@Override
						public void start() {
							voicetime_tv.setTextColor(Color
									.parseColor("#ffffff"));
							voice_play
									.setImageResource(R.drawable.home_item_play);
						}

						@Override
						public void finish() {
							voicetime_tv
									.setTextColor(Color.parseColor("#9ac047"));
							voice_play
									.setImageResource(R.drawable.home_item_stop);
						}
					};
				} catch (Exception e) {
					e.printStackTrace();
					voicetime_tv.setTextColor(Color.parseColor("#9ac047"));
					voice_play.setImageResource(R.drawable.home_item_stop);
				}

			} else {
				ToastUtil.show(getApplication(), "录音文件不存在");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reports true only in text mode with non-empty trimmed text or at least one image; voice mode
	 * therefore never offers a draft and back exits directly.
	 */
	private boolean isSaveDraft() {
		boolean flag = false;
		String content = editText.getText().toString().trim();
		if (contentType == 1) {
			if (!TextUtils.isEmpty(content) || bitmaps.size() > 0) {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Writes the draft only in text mode. The title is stored as the subject name plus "作业", or
	 * plain "作业" without subjects, so setDraft can match it later.
	 */
	private void saveDraft() {
		String content = editText.getText().toString().trim();
		if (contentType == 1) {
			if (Subjectbodies != null && Subjectbodies.size() > 0) {
				dbManage.update(userId, String.valueOf(currentClassId),
						bitmaps, content,
						Subjectbodies.get(currentSubjectPos).getName() + "作业",
						contentType);
			} else {
				dbManage.update(userId, String.valueOf(currentClassId),
						bitmaps, content, "作业", contentType);

			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		// Only code 100 is handled; any other or missing code (default -1) is ignored.
		int requestCode = intent.getIntExtra("code", -1);

		switch (requestCode) {
		case 100:
			ArrayList<String> paths = intent.getStringArrayListExtra("paths");

			String[] add_paths = paths.toArray(new String[0]);
			// The incoming list replaces the current selection. The list is cleared first, and
			// addImg then skips duplicates, so ["a","a","b"] becomes ["a","b"].
			bitmaps.clear();
			adapter.addImg(add_paths);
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
		// Pairs with the restore in onCreate so the camera result still has its target path after
		// recreation.
		outState.putString("curImgPath", curImgPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is the camera capture: the new file joins the grid, and a media-scan broadcast
		// makes it visible to the system gallery.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// 拍摄的图片放在gridview中
			adapter.addImg(curImgPath);

			// 通知系统刷新相册
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(curImgPath));
			intent.setData(uri);
			this.sendBroadcast(intent);
		}

		// Request 4 returns from the image pager opened in "isdelet" mode; its "piclist" becomes
		// the new selection through setList.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
			// 图片列表
			bitmaps = (ArrayList<String>) data.getSerializableExtra("piclist");
			adapter.setList(bitmaps);

		}
		// finishTime is overwritten even when the returned value is empty; the label then keeps
		// the old date, but publishing reports the missing time.
		if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
			// 设置完成时间
			finishTime = data.getStringExtra("time");
			if (!TextUtils.isEmpty(finishTime)) {
				finishtime_tv.setText(DateTool.getseletTime(finishTime));
			}

		}

		// Request 10 returns a new recording: its path and length are stored and the screen moves
		// into voice mode (contentType 2).
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			// 切换到语音作业
			voicePath = data.getStringExtra("path");
			voiceFinishTime = data.getIntExtra("time", 0);
			voicetime_tv.setText(voiceFinishTime + "″");

			contentType = 2;
			voiceLy.setVisibility(View.VISIBLE);
			phototextLy.setVisibility(View.GONE);
			swicth_Iv.setImageResource(R.drawable.work_jianpan_button);
		}

	}

	/**
	 * Grid over the activity's `bitmaps` field itself, not a copy, followed by one add tile while
	 * fewer than eight images are present.
	 */
	private class MyAdapter extends BaseAdapter {

		@SuppressLint("InlinedApi")
		public MyAdapter() {

		}

		/**
		 * Adds a path only if it isn't already in the list, then refreshes the grid.
		 */
		public void addImg(String bitmap) {
			if (!bitmaps.contains(bitmap)) {
				bitmaps.add(bitmap);
			}
			this.notifyDataSetChanged();
		}

		public void addImg(String[] paths) {
			for (int i = 0; i < paths.length; i++) {
				if (!bitmaps.contains(paths[i])) {
					bitmaps.add(paths[i]);
				}
			}
			this.notifyDataSetChanged();
		}

		/**
		 * Replaces the outer field, so later adds, drafts and uploads all use the new list.
		 */
		public void setList(ArrayList<String> bitmaps) {
			CreateJobAct.this.bitmaps = bitmaps;
			this.notifyDataSetChanged();
		}

		/**
		 * 0 images gives 1 cell (just the add tile), 1 to 7 images give n+1 cells, and 8 or more
		 * give exactly 8. For example, 3 images give 4 cells, and 10 images show only the first 8
		 * with no add tile.
		 */
		@Override
		public int getCount() {

			if (bitmaps == null || bitmaps.size() == 0) {
				return 1;
			}
			if (bitmaps.size() > 0 && bitmaps.size() < 8) {
				return bitmaps.size() + 1;
			}
			if (bitmaps.size() >= 8) {
				return 8;
			}
			return bitmaps.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_createjob_img,
								null);
				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_createjob_img);
				LayoutParams layoutParams = holder.imageView.getLayoutParams();
				layoutParams.width = LayoutParams.MATCH_PARENT;
				// Tile height is (screen width − 3 horizontal spacings − 2 side margins) / 4,
				// sized for four columns. Example: width 1080, spacing 10 and margin 20 give (1080
				// − 30 − 40) / 4 = 252.
				layoutParams.height = (getWindowManager().getDefaultDisplay()
						.getWidth() - (int) (3 * getResources().getDimension(R.dimen.img_horizontalSpacing)) - (int) (2 * getResources()
						.getDimension(R.dimen.item_left_right))) / 4;
				holder.imageView.setLayoutParams(layoutParams);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Any position at or past the image count is the add tile, which loads a drawable
			// resource and falls back to the same image if loading fails.
			if (position >= bitmaps.size()) {
				ImageLoader.getInstance().displayImage(
						"drawable://" + R.drawable.createjob_addimg_bg,
						holder.imageView,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_four),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								holder.imageView
										.setImageResource(R.drawable.createjob_addimg_bg);

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
				holder.imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The add tile toggles the photo-source sheet, hiding the keyboard before
						// showing it.
						if (mBottomPopupWindow.isShowing()) {
							mBottomPopupWindow.dismiss();
						} else {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editText.getWindowToken(), 0);

							mBottomPopupWindow.setFocusable(true);
							mBottomPopupWindow.showAtLocation(
									(View) findViewById(R.id.title_back), Gravity.BOTTOM,
									0, 0);

						}

					}

				});

			} else {
				ImageLoader.getInstance().displayImage(
						"file://" + bitmaps.get(position), holder.imageView,
						BitmapUtil.getDisplayImageOptions(R.drawable.cach_four),
						null);
				holder.imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Opens the pager at the tapped image in delete mode for request 4, which
						// returns the edited list.
						Intent intent1 = new Intent(CreateJobAct.this,
								ProImagePagerActivity.class);
						intent1.putExtra("imagelist", bitmaps);
						intent1.putExtra("currentNum", position);
						intent1.putExtra("code", "isdelet");
						startActivityForResult(intent1, 4);
					}
				});

			}

			return convertView;
		}

		private class ViewHolder {
			ImageView imageView;
		}
	}

	/**
	 * Row adapter for the subject picker; the row at currentSubjectPos is drawn checked, and mList
	 * comes from BaseListAdapter.
	 */
	private class PopAdapter extends BaseListAdapter<IdNameBody> {

		public PopAdapter(Activity context) {
			super(context);

		}

		@Override
		public int getCount() {

			return super.getCount();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are inflated once and then reused through the tag holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_teacher_pop, null);
				ViewHolder newHolder = new ViewHolder();
				newHolder.view = convertView.findViewById(R.id.teacher_pop_item_Ly);
				newHolder.popTextView = (TextView) convertView
						.findViewById(R.id.teacher_pop_item_text);
				newHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.teacher_pop_item_check);

				convertView.setTag(newHolder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();

			holder.popTextView.setText(mList.get(position).getName());
			// Both the checked and unchecked states are set on every bind, because a reused row
			// may still carry the other state.
			if (currentSubjectPos == position) {
				// 选中
				holder.checkBox.setChecked(true);
				holder.popTextView.setSelected(true);
				holder.view.setSelected(true);
			} else {
				// 未选中
				holder.checkBox.setChecked(false);
				holder.popTextView.setSelected(false);
				holder.view.setSelected(false);

			}
			holder.view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selecting a row updates both titles and currentSubjectPos, which the create
					// methods and saveDraft read, then closes the picker and restores the upward
					// arrow.
					holder.checkBox.setChecked(true);
					titleView.setText(mList.get(position).getName() + "作业");
					subjectTv.setText(mList.get(position).getName() + "作业");
					currentSubjectPos = position;

					popupWindow.dismiss();
					Drawable drawable = getResources().getDrawable(
							R.drawable.up);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					subjectTv.setCompoundDrawables(null, null, drawable, null);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			TextView popTextView;
			CheckBox checkBox;
			View view;
		}
	}

	/**
	 * Builds the picker once, on first use, from Subjectbodies as it stands then; later calls only
	 * toggle it. The shade and the bottom area both close it and restore the upward arrow.
	 */
	private void showPopWindow() {
		if (popupWindow == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.pop_createjob_title, null);

			ListView listView = (ListView) view
					.findViewById(R.id.teacher_pop_list);

			// 阴影布局
			View yingyingView = view.findViewById(R.id.teacher_bg);
			yingyingView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					Drawable drawable = getResources().getDrawable(
							R.drawable.up);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					subjectTv.setCompoundDrawables(null, null, drawable, null);
				}
			});
			// 底部布局
			View bottomView = view.findViewById(R.id.teacher_bottom);
			bottomView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					Drawable drawable = getResources().getDrawable(
							R.drawable.up);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					subjectTv.setCompoundDrawables(null, null, drawable, null);
				}
			});

			PopAdapter adapter = new PopAdapter(this);
			listView.setAdapter(adapter);
			adapter.setList(Subjectbodies);

			// The window is focusable and fills the screen; together with outside touches this
			// lets the shade catch taps.
			popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable());
			popupWindow.setAnimationStyle(R.style.anim_pop);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setTouchable(true);

		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			Drawable drawable = getResources().getDrawable(R.drawable.up);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			subjectTv.setCompoundDrawables(null, null, drawable, null);
		} else {

			popupWindow.showAtLocation(subjectTv, Gravity.TOP, 0, 0);
		}
	}

	/**
	 * Uploads one compressed image. Each success starts the next upload, so requests run one after
	 * another, never in parallel, and any failure closes the dialog and ends the chain.
	 */
	private void uploadImg(String imagePath) {

		RequestHandle mRequestHandle = asyncHttpApi.uploadimg(imagePath,
				userId, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// A response without "state" is treated as a failed upload.
							if (response.isNull("state")) {
								customDialog.dismiss();
								ToastUtil.show(CreateJobAct.this, "图片上传失败");
								return;
							}
							String state = response.getString("state");

							if (state.equals("SUCCESS")) {

								JSONArray images = response
										.getJSONArray("images");
								for (int i = 0; i < images.length(); i++) {
									JSONObject object = (JSONObject) images
											.get(i);

									// Only entries flagged isOriginal are recorded; each keeps the
									// file name after the last "/" and the server's
									// originFileName.
									boolean isOriginal = object
											.getBoolean("isOriginal");
									if (isOriginal) {
										String path = object.getString("path");
										// Example: ".../img/c.jpg" gives "c.jpg"; a path without
										// "/" gives lastIndexOf −1 + 1 = 0, which keeps the whole
										// string.
										String filenam = path.substring(path
												.lastIndexOf("/") + 1);
										String title = object
												.getString("originFileName");
										ImgPathBean imgPathBean = new ImgPathBean();
										imgPathBean.setPath(filenam);
										imgPathBean.setTitle(title);
										if (imgPaths == null) {
											imgPaths = new ArrayList<ImgPathBean>();

										}
										imgPaths.add(imgPathBean);
										// 如果所有的照片都上传完毕，开始创建作业，否则上传下一张
										if (imgPaths.size() >= bitmaps.size()) {
											for (int j = 0; j < imgPaths.size(); j++) {

												// Indexes 0..n−1 record upload order before the list
												// is serialised with Gson as the job's image JSON.
												imgPaths.get(j).setIndex(j);
											}

											String imgs = new Gson()
													.toJson(imgPaths);
											createImgJob(editText.getText()
													.toString().trim(), imgs);

										} else {
											currentPathPos++;
											uploadImg(paths[currentPathPos]);
										}

									}

								}

							} else {
								customDialog.dismiss();
								ToastUtil.show(CreateJobAct.this, "图片上传失败");
							}
						} catch (JSONException e) {
							customDialog.dismiss();
							ToastUtil.show(CreateJobAct.this, "图片上传失败");
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						customDialog.dismiss();
						ToastUtil.show(CreateJobAct.this, "图片上传失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						customDialog.dismiss();
						ToastUtil.show(CreateJobAct.this, "图片上传失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						customDialog.dismiss();
						ToastUtil.show(CreateJobAct.this, "图片上传失败");
					}

				});
		// The handle is added to the inherited `handles` list, like every request in this screen.
		handles.add(mRequestHandle);
	}

	/**
	 * Uploads the recording file and passes the file name after the last "/" of the returned
	 * fileUrl to createVoiceJob; a missing fileUrl or any failure closes the dialog.
	 */
	private void uploadVoice() {
		System.out.println("开始上传语音");
		customDialog.showToastBgProgress();
		RequestHandle mRequestHandle = asyncHttpApi.upFile(voicePath, userId,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						System.out.println("上传成功过程 onSuccess"
								+ response.toString());
						try {
							if (response.isNull("fileUrl")) {
								customDialog.dismiss();
								ToastUtil.show(getApplicationContext(),
										"上传语音失败");
							} else {
								String fileUrl = response.getString("fileUrl");
								String file = fileUrl.substring(fileUrl
										.lastIndexOf("/") + 1);
								createVoiceJob(file);
							}
						} catch (JSONException e) {
							// A JSON error here closes the dialog and logs the exception without
							// showing a toast.
							customDialog.dismiss();
							Log.e("uploadVoice", "onSuccess: ", e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						System.out.println("上传成功过程 onFailure 1 "
								+ responseString);
						super.onFailure(statusCode, headers, responseString,
								throwable);
						customDialog.dismiss();
						ToastUtil.show(getApplicationContext(), "上传语音失败");
						Log.e("uploadVoice", "onFailure: ", throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						System.out.println("上传成功过程 onFailure 2 "
								+ errorResponse);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						customDialog.dismiss();
						ToastUtil.show(getApplicationContext(), "上传语音失败");
						Log.e("uploadVoice", "onFailure: ", throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						System.out.println("上传成功过程 onFailure 3 "
								+ errorResponse);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						customDialog.dismiss();
						ToastUtil.show(getApplicationContext(), "上传语音失败");
						Log.e("uploadVoice", "onFailure: ", throwable);
					}
				});
		handles.add(mRequestHandle);
	}

	// 创建语音作业
	private void createVoiceJob(String filename) {


		// Resolves the subject name and id from currentSubjectPos; a negative index sends an empty
		// name and id 0.
		String subject = "";
		int subjectId = 0;
		if (currentSubjectPos < 0) {
			subject = "";
			subjectId = 0;
		} else {
			subject = Subjectbodies.get(currentSubjectPos).getName();
			subjectId = Subjectbodies.get(currentSubjectPos).getId();
		}

		int homewordType = 3;
		int morning_read_exercise = 0;
		// Entries whose name contains "朗读" are the reading entries added by setsubject, and they
		// set the morning-read flag to 1 while sending the base subject's id.
		if (subject.contains("朗读")) {
			morning_read_exercise = 1;
		}
		long endtime = DateTool.timeDate2Long2(finishTime);
		// Sends no image JSON and puts the uploaded file name in the content position, along with
		// the recording length; it passes 2 where createImgJob passes 1, the same values
		// contentType uses for voice and text.
		RequestHandle requestHandle = asyncHttpApi.createJob(null, filename,
				endtime, subjectId, homewordType, voiceFinishTime, 2, 0,
				currentClassId, morning_read_exercise, new MyJsonHttpResponseHandler(
						this) {

					// On success the stored draft for this user and class is removed and RESULT_OK
					// is returned to the caller.
					@Override
					public void onSuccess(JSONObject jsonobj) {
						customDialog.dismiss();
						ToastUtil.show(CreateJobAct.this, "发布成功");
						dbManage.delete(userId, String.valueOf(currentClassId));
						setResult(RESULT_OK);
						finish();
					}

					@Override
					protected void onFailure(String fail_reason) {
						customDialog.dismiss();
						ToastUtil.show(CreateJobAct.this, fail_reason);
					}

					@Override
					protected void onRestart() {
						// Re-issues the same request with the same uploaded file name, without
						// uploading the recording again.
						createVoiceJob(filename);
					}
				});

		handles.add(requestHandle);
	}

	// 创建图文作业
	private void createImgJob(String content, String imgPaths) {
		// Same subject and flag resolution as createVoiceJob; imgPaths here is the JSON parameter,
		// which is null for text-only jobs and hides the field of the same name.
		String subject = "";
		int subjectId = 0;
		if (currentSubjectPos < 0) {
			subject = "";
			subjectId = 0;
		} else {
			subject = Subjectbodies.get(currentSubjectPos).getName();
			subjectId = Subjectbodies.get(currentSubjectPos).getId();
		}

		int homewordType = 3;
		int morning_read_exercise = 0;
		if (subject.contains("朗读")) {
			morning_read_exercise = 1;
		}

		long endtime = DateTool.timeDate2Long2(finishTime);
		RequestHandle requestHandle = asyncHttpApi.createJob(imgPaths, content,
				endtime, subjectId, homewordType, 0, 1, 0, currentClassId,
				morning_read_exercise, new MyJsonHttpResponseHandler(this) {
					@Override
					public void onSuccess(JSONObject jsonobj) {
						customDialog.dismiss();
						ToastUtil.show(CreateJobAct.this, "发布成功");
						dbManage.delete(userId, String.valueOf(currentClassId));
						setResult(RESULT_OK);

						finish();
					}

					@Override
					protected void onFailure(String fail_reason) {
						customDialog.dismiss();
						// Clears the collected server names so the next publish starts an upload
						// chain from an empty list.
						if (CreateJobAct.this.imgPaths != null) {
							CreateJobAct.this.imgPaths.clear();
						}

						ToastUtil.show(CreateJobAct.this, fail_reason);
					}

					@Override
					protected void onRestart() {
						// Retries with the same text and image JSON captured by this call.
						createImgJob(content, imgPaths);
					}
				});

		handles.add(requestHandle);
	}
}
