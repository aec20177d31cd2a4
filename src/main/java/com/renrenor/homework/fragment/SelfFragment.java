/*
 * Shows the signed-in user's profile page and lets the user replace the avatar. Each time the page
 * resumes, setInfo fills in the phone, name, school and role from the stored login info and the
 * inherited user fields. Tapping the avatar opens a full-screen bottom popup. Its camera and
 * gallery buttons first request runtime permissions, then start an activity with request code 1 or
 * 2. Both codes lead to a crop request with code 3, and onActivityResult uploads the cropped file.
 * curImageUri carries the picture's location between these steps, and the other rows open
 * settings, the account screen, the QR scanner or another installed app.
 */
package com.renrenor.homework.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.CaptureActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.RefactorUserActivity;
import com.renrenor.homework.activity.SetActivity;
import com.renrenor.homework.bean.Headimg;
import com.renrenor.homework.bean.LoginInfo;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.FileUtiles;
import com.renrenor.homework.tools.GetPhotoUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the page rows and for the popup buttons in one onClick, switching on the view
 * id.
 */
public class SelfFragment extends BaseFragment implements View.OnClickListener{

	View rootView;
	PopupWindow mBottomPopupWindow;
	TextView telTv,nameTv,schoolTv;
	ImageView headView;
	View telLy,saosaoView;
	/**
	 * Location of the picture being edited. It is set to the camera output before capture, or to
	 * the gallery pick or its cached copy. It is read again when the crop result arrives.
	 */
	Uri curImageUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because onActivityCreated and onClick look up views through it later.
		rootView = inflater.inflate(R.layout.frag_self, null);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		telTv = (TextView) rootView.findViewById(R.id.self_tel_tv);
		telLy = rootView.findViewById(R.id.self_tel_ly);
		// When login info exists with user type 1, the phone row is hidden and never opens the
		// account screen; in every other case the row stays clickable.
		if (MyApplication.loginInfo!=null&&MyApplication.loginInfo.getUserType() == 1) {
			telLy.setVisibility(View.GONE);
		} else {
			telLy.setOnClickListener(this);
		}
		saosaoView = rootView.findViewById(R.id.self_zxing_ly);
		saosaoView.setOnClickListener(this);
		headView = (ImageView) rootView.findViewById(R.id.self_header);
		headView.setOnClickListener(this);
		nameTv = (TextView) rootView.findViewById(R.id.self_name);
		schoolTv = (TextView) rootView.findViewById(R.id.self_school);
		rootView.findViewById(R.id.self_set_ly).setOnClickListener(this);
		rootView.findViewById(R.id.self_week_ly).setOnClickListener(this);
		rootView.findViewById(R.id.self_yun_ly).setOnClickListener(this);
		// The popup is built once here, and onClick relies on mBottomPopupWindow being non-null.
		initopup();
	}
	private void initopup() {
		// 获取popupwindow的View
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View pop = inflater.inflate(R.layout.createjob_popup_window, null);
		// 实例化一个popup
		mBottomPopupWindow = new PopupWindow(pop, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// A background drawable is set so the popup responds to outside touches and the back key
		// on older platform versions.
		mBottomPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mBottomPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btnPhoto = (Button) pop.findViewById(R.id.btn_pop_camera);
		Button btnTake = (Button) pop.findViewById(R.id.btn_pop_gallery);

		// Because the popup fills the screen, this outer layout catches taps beside the buttons
		// and closes the popup.
		pop.findViewById(R.id.job_pop_ly).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mBottomPopupWindow.dismiss();
					}
				});

		Button btnCancle = (Button) pop.findViewById(R.id.btn_pop_cancle);

		// The popup buttons share the fragment's onClick, so each of their ids must appear in its
		// switch.
		btnPhoto.setOnClickListener(this);
		btnTake.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is RESULT_OK. Code 1 returns from the camera, which wrote the photo to the
		// curImageUri set before capture, so that URI goes straight to cropping with request code
		// 3.
		if (requestCode == 1 && resultCode == -1) {
			GetPhotoUtil.startPhotoZoom(getActivity(),curImageUri, 600, 3);
		}
		// Code 2 returns from the gallery. The picked file is copied into the image cache under
		// its own name, for example a.jpg becomes cache_fileimg + "a.jpg". If the copy succeeds,
		// cropping uses the copy's file URI; otherwise it keeps the picked URI.
		if (requestCode == 2 && resultCode == -1) {
			Uri uri = data.getData();
			curImageUri = uri;
			File f = new File(FileUtiles.getPath(getActivity(), uri));
			File dest = new File(MyApplication.cache_fileimg + f.getName());
			if(FileUtiles.copyfile(f, dest, true)){
				curImageUri = Uri.fromFile(dest);
			}
			GetPhotoUtil.startPhotoZoom(getActivity(), curImageUri, 600, 3);
		}
		// Code 3 returns from cropping. The cropped URI is resolved to a path and a progress
		// dialog is shown, which uploadhead dismisses.
		if (requestCode == 3 && resultCode == -1) {
			final String tag = FileUtiles.getPath(getActivity(), curImageUri);
			customDialog.showToastBgProgress();
			uploadhead(tag);
		}
	}

	/**
	 * Posts the file at tag for the inherited userId, and the JSON reply is parsed into Headimg.
	 * On state SUCCESS it clears the head cache for userIcon and shows the local file at once,
	 * without refetching it. On any other state it only closes the dialog. A parse exception and
	 * each failure overload close the dialog and show a failure toast.
	 */
	private void uploadhead(final String tag) {
		asyncHttpApi.uploadHeadImg(tag,userId, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				customDialog.dismiss();
				System.out.println("json1="+response.toString());
				try {
					Headimg user = JsonUtil.parseJson(response.toString(),
							Headimg.class);
					if (user.getState().equals("SUCCESS")) {
						BitmapUtil.clearHeadCache(userIcon);
						ToastUtil.show(getActivity(), "头像上传成功");
						ImageLoader.getInstance().displayImage("file://" + tag, headView,
								BitmapUtil.getDisplayImageOptions(R.drawable.icon_user_person),null);
					}
				} catch (Exception e) {
					customDialog.dismiss();
					ToastUtil.show(getActivity(), "头像上传失败");
					e.printStackTrace();
				}
			}

			// The HTTP handler has three failure overloads that differ by error body type, and
			// each is overridden so the dialog closes whatever form the error takes.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				customDialog.dismiss();
				ToastUtil.show(getActivity(), "头像上传失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				customDialog.dismiss();
				ToastUtil.show(getActivity(), "头像上传失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				customDialog.dismiss();
				ToastUtil.show(getActivity(), "头像上传失败");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reading the data on every resume shows values that were saved while another screen
		// was in front.
		setInfo();
	}

	private void setInfo() {
		LoginInfo loginInfo = LoginSp.getInstance(getActivity()).getLoginInfo();
		String typeStr = "";
		// Maps the inherited userType to a role label: 1, 3, or 10000 and above. Any other value
		// leaves the label empty, so the school line ends in "()".
		if(userType == 1){
			typeStr = "学生";
		}else if(userType == 3){
			typeStr = "家长";
		}else if(userType >= 10000){
			typeStr = "教师";
			
		}
		// An empty phone leaves the text view unchanged.
		if(!TextUtils.isEmpty(loginInfo.getTel())){
			telTv.setText(loginInfo.getTel());
		}
		// Loads the avatar from userIcon, using the default person icon from the display options.
		ImageLoader.getInstance().displayImage(
				userIcon, headView,
				BitmapUtil.getDisplayImageOptions(R.drawable.icon_user_person) ,null);
		nameTv.setText(loginInfo.getTrueName());
		if (loginInfo != null) {
			schoolTv.setText(loginInfo.getSchoolName() + "(" + typeStr +")");
		}else{
			schoolTv.setText("(" + typeStr +")");
		}

	}

	@Override
	public void onClick(View v) {
		// Captured once so the permission callbacks and dialogs below all use the same activity.
		final Activity mContext = getActivity();
		switch (v.getId()) {
		case R.id.self_header:
			// Toggles the popup. Focus is set before showing, and the title view only serves as an
			// anchor for the window while Gravity.BOTTOM positions the popup.
			if (mBottomPopupWindow.isShowing()) {
				mBottomPopupWindow.dismiss();
			} else {
				mBottomPopupWindow.setFocusable(true);
				mBottomPopupWindow.showAtLocation(
						(View) rootView.findViewById(R.id.title_text), Gravity.BOTTOM,
						0, 0);
			}
			break;
		case R.id.btn_pop_camera:
			// Capture needs both storage and camera permissions, because the camera writes its
			// photo into the cache directory.
			XXPermissions.with(mContext).constantRequest()
					.permission(Permission.Group.STORAGE)
					.permission(Permission.CAMERA)
					.request(new OnPermission() {
						@Override
						public void hasPermission(List<String> granted, boolean isAll) {

							// A timestamped name gives each capture a new file, such as
							// cache_fileimg + "<millis>.jpg". Its parent directory is created when
							// the file does not yet exist.
							String curImgPath = MyApplication.cache_fileimg + System.currentTimeMillis()+".jpg";
							File curImgpPath = new File(curImgPath);
							if(!curImgpPath.exists()){
								File file = curImgpPath.getParentFile();
								file.mkdirs();
							}

							try {
								MyApplication.writeErrorLogToFile("【错误记录】curImgPath:"+curImgPath);
								// A FileProvider content URI is needed to hand the file to the
								// camera app. The authority must match a provider declared for
								// this app. Storing the URI in curImageUri lets the code 1 result
								// crop it.
								Uri curImgUri = curImageUri = FileProvider.getUriForFile(mContext,"com.renrenor.homework.fileprovider",curImgpPath);
								System.out.println("======curImgUri:"+curImgUri);
								GetPhotoUtil.capture2(mContext,curImgUri,1);
								mBottomPopupWindow.dismiss();
							}catch (Exception e){
								MyApplication.writeErrorLogToFile("【错误记录】"+e.getMessage());
							}
						}
						@Override
						public void noPermission(List<String> denied, boolean quick) {
							// Offers to open the app's permission settings, while the negative
							// button just closes the dialog.
							AlertDialog.Builder permissionDialog = new AlertDialog.Builder(mContext);
							permissionDialog.setTitle("授权管理");
							permissionDialog.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
							permissionDialog.setPositiveButton("去开启", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									XXPermissions.gotoPermissionSettings(mContext);
									dialog.dismiss();
								}
							});
							permissionDialog.setNegativeButton("取消", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							permissionDialog.show();
						}
					});

			break;
		case R.id.btn_pop_gallery:
			// Picking from the gallery asks only for storage, then starts the pick with request
			// code 2.
			XXPermissions.with(mContext).constantRequest()
					.permission(Permission.Group.STORAGE)
					.request(new OnPermission() {

						@Override
						public void hasPermission(List<String> granted, boolean isAll) {

							GetPhotoUtil.pick(mContext, 2);
							mBottomPopupWindow.dismiss();
						}

						@Override
						public void noPermission(List<String> denied, boolean quick) {
							AlertDialog.Builder permissionDialog = new AlertDialog.Builder(mContext);
							permissionDialog.setTitle("授权管理");
							permissionDialog.setMessage("请先到权限设置中打开“读写本机存储”权限。");
							permissionDialog.setPositiveButton("去开启", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									XXPermissions.gotoPermissionSettings(mContext);
									dialog.dismiss();
								}
							});
							permissionDialog.setNegativeButton("取消", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							permissionDialog.show();
						}
					});
			break;
		case R.id.btn_pop_cancle:
			mBottomPopupWindow.dismiss();
			break;
		case R.id.self_tel_ly:
			startActivity(new Intent(getActivity(),RefactorUserActivity.class));
			break;
		case R.id.self_zxing_ly:
			// The scanner needs the camera. The analytics event is logged just before the scanner
			// opens.
			XXPermissions.with(getActivity()).constantRequest()
					.permission(Permission.CAMERA)
					.request(new OnPermission() {
						@Override
						public void hasPermission(List<String> granted, boolean isAll) {
							MobclickAgent.onEvent(getActivity(),"search");
							startActivity(new Intent(getActivity(),CaptureActivity.class));
						}

						@Override
						public void noPermission(List<String> denied, boolean quick) {
							AlertDialog.Builder permissionDialog = new AlertDialog.Builder(getActivity());
							permissionDialog.setTitle("授权管理");
							permissionDialog.setMessage("请先到手机设置中打开“相机”权限。");
							permissionDialog.setPositiveButton("去开启", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									XXPermissions.gotoPermissionSettings(getActivity());
									dialog.dismiss();
								}
							});
							permissionDialog.setNegativeButton("取消", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							permissionDialog.show();
						}
					});
			break;
		case R.id.self_set_ly:
			startActivity(new Intent(getActivity(),SetActivity.class));
			break;
		case R.id.self_week_ly:
			// Launches another package's launcher activity by its explicit component. If it cannot
			// be started, startActivity throws and the catch offers a download instead.
			try{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName("com.renrenor.week.activity", "com.renrenor.week.activity.LeadActivity");
				intent.setComponent(cn);
				startActivity(intent);
			}catch (Exception e){
				e.printStackTrace();
				BanBenDialog.Builder builder = new BanBenDialog.Builder(getActivity());
				builder.setTitle("提示");
				builder.setMessage("是否下载微课客户端？");
				builder.setR(R.drawable.tishi);
				// In this dialog the positive button only closes it, while the negative button
				// starts the download.
				builder.setPositiveButton("取消", new OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				builder.setNegativeButton("下载",
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();		//只有网址的下载方法：
							// Tries to open the download page in a viewer. If that throws, it
							// falls back to a service started by action name, with the APK address
							// in the "url" extra.
							try {
								Uri uri = Uri.parse("https://dwz.cn/2e17w5");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}catch (Exception e){
								e.printStackTrace();
								//微课客户端下载。
								Intent intentService = new Intent("com.renrenor.homework.service.WeekDownloadService");
								intentService.putExtra("url", "https://downloads.example/uploads-yun/octopus/data/apk/000190alq3hr6ja9r000197vvs5s101o/408e0151b40b6cb79a7424c4ae3ba59b.apk");
								getActivity().startService(intentService);
							}
							}
						});
				builder.create().show();
			}
			break;
		case R.id.self_yun_ly:
			// Opens the scanner directly, without the camera permission request that the zxing row
			// makes first.
			MobclickAgent.onEvent(getActivity(), "search");
			startActivity(new Intent(getActivity(),CaptureActivity.class));
			break;
		}
	}

}
