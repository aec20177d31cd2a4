/*
 * Shows one contact's name, role, phone, mail, QQ and avatar, and offers SMS, mail, call and chat
 * actions. onCreate reads the intent extras, may swap the passed contact for a copy stored in the
 * local database, and renders it through setUserData. It then asks the server for fresh details. A
 * valid reply replaces the shared contactsBean field, is saved to the database and is rendered
 * again. The userId, asyncHttpApi and handles members come from the base class.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.ContactOneWBean;
import com.renrenor.homework.bean.ContactsBean;
import com.renrenor.homework.customview.RoundImageView;
import com.renrenor.homework.db.HomeDBHelper;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.ToastUtil;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class UserInformActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backView;
	private TextView nameTv, telTv, qqTv, roleTv, mailTv;
	private RoundImageView headIv;
	private ImageView duanxinIv, telIv, mailIv;
	private Button goBt;
	private String code;//是否可以跳转到聊天页面 ,如果是goChat 的话，可以跳转到聊天页面
	private ContactsBean contactsBean;
	/**
	 * Picks which list screen is closed after a chat is started; any other value closes only this
	 * screen.
	 */
	private String isfinish;
	private DisplayImageOptions options;
	/**
	 * Opened in onCreate, used for the stored-copy lookup and for saving each valid server reply,
	 * and closed in onDestroy.
	 */
	private HomeDBHelper homeDBHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_userinform);
		super.onCreate(savedInstanceState);
		homeDBHelper = new HomeDBHelper(this);
		// Later code calls equals directly on code and isfinish, so callers must supply both
		// extras.
		code = getIntent().getStringExtra("code");
		isfinish = getIntent().getStringExtra("finish"); //finish = qun 从群通讯录返回的联系人,如果是 finish = contacts 的话，是班级通讯录的联系人
		contactsBean = (ContactsBean) getIntent().getSerializableExtra("contactsBean");
		initView();
		// Only entries not opened for a new chat prefer the stored copy, keyed by the current user
		// and the contact id; with no stored row the passed bean stays.
		if (!code.equals("goChat")) { //先从数据库获取到数据
			ContactsBean contactsBean1 = homeDBHelper.getOneContactsData(userId, contactsBean.getUserId());
			if (contactsBean1 != null) {
				contactsBean = contactsBean1;
			}
		} 
		setUserData();
		//获取最新的联系方式
		getUserDetail(contactsBean.getClassId(),contactsBean.getUserId().split("_")[1]);
	}

	private void initView() {
		goBt = findViewById(R.id.userinform_chatBt);
		backView = findViewById(R.id.title_back);
		TextView titleTv = findViewById(R.id.title_text);
		titleTv.setText("联系人详情");
		View rightTextTv = findViewById(R.id.title_right_text);
		rightTextTv.setVisibility(View.GONE);
		nameTv = findViewById(R.id.userinform_name);
		roleTv = findViewById(R.id.userinform_role);
		telTv = findViewById(R.id.userinform_telTv);
		mailTv = findViewById(R.id.userinform_mailTv);
		qqTv = findViewById(R.id.userinform_qq);
		headIv = findViewById(R.id.userinform_headIv);
		duanxinIv = findViewById(R.id.userinform_duanxinIv);
		telIv = findViewById(R.id.userinform_telIv);
		mailIv = findViewById(R.id.userinform_mailIv);
		
		// Hides the chat button when the contact's number equals the current user's id, using the
		// same second-part split as onCreate.
		if(contactsBean.getUserId().split("_")[1].equals(userId)) {
			goBt.setVisibility(View.GONE);
		}
		
		if (code.equals("goChat")) {
			goBt.setText("发起聊天");
		} else {
			goBt.setText("返回聊天");
		}
		backView.setOnClickListener(this);
		goBt.setOnClickListener(this);

		duanxinIv.setOnClickListener(this);
		telIv.setOnClickListener(this);
		mailIv.setOnClickListener(this);
	}

	/**
	 * Runs once with the initial contact and again after each valid server reply; a null contact
	 * leaves every view unchanged.
	 */
	private void setUserData() {
		if (contactsBean != null) {
			nameTv.setText(contactsBean.getUsername());
			roleTv.setText(contactsBean.getRole() + "(" + contactsBean.getSubject() + ")");
			// Role precedence: type 1 shows student; an empty role shows parent for type 3,
			// otherwise teacher with the subject in brackets when one exists; a non-empty role
			// shows the role alone.
			if (contactsBean.getType()== 1) {
				roleTv.setText("学生");
			} else if (TextUtils.isEmpty(contactsBean.getRole())){
				if (contactsBean.getType()== 3) {
					roleTv.setText("家长");
				} else if (TextUtils.isEmpty(contactsBean.getSubject())) {
					roleTv.setText("老师");
				} else {
					roleTv.setText("老师" + "(" + contactsBean.getSubject() + ")");
				}
			} else {
				roleTv.setText(contactsBean.getRole());
			}

			// A null or empty phone shows the placeholder text and hides both the SMS and call
			// icons, so those actions cannot be tapped.
			if (contactsBean.getUserTel() != null && !contactsBean.getUserTel().equals("") ) {
				telTv.setText(contactsBean.getUserTel());
				duanxinIv.setVisibility(View.VISIBLE);
				telIv.setVisibility(View.VISIBLE);
			} else {
				telTv.setText("暂无");
				duanxinIv.setVisibility(View.GONE);
				telIv.setVisibility(View.GONE);
			}

			if (contactsBean.getMail() !=null && !contactsBean.getMail().equals("")) {
				mailTv.setText(contactsBean.getMail());
				mailIv.setVisibility(View.VISIBLE);
			} else {
				mailTv.setText("暂无");
				mailIv.setVisibility(View.GONE);
			}

			if (contactsBean.getQq() != null && !contactsBean.getQq().equals("")) {
				qqTv.setText(contactsBean.getQq());
			} else {
				qqTv.setText("暂无");
			}
			
			// Display options are built around the default person icon before loading the avatar
			// URL into the round image view.
			options = BitmapUtil.getDisplayImageOptions(R.drawable.icon_user_person);
			ImageLoader.getInstance().displayImage(contactsBean.getUserIcon(), headIv, options, null);
		}
	}

	/**
	 * 获取联系方式和其他最新的消息
	 * 
	 * @param classId
	 * @param number
	 */
	private void getUserDetail(final int classId, final String number) {
		// The request handle is kept in the inherited handles list.
		RequestHandle requestHandle = asyncHttpApi.getUserInformDetail(classId, number,
				new MyJsonHttpResponseHandler(this) {
					@Override
					public void onSuccess(JSONObject jsonStr) {
						ContactOneWBean bean = (ContactOneWBean) JsonUtil.parseJson(jsonStr.toString(),
								ContactOneWBean.class);
						ContactsBean bean1 = bean.getData();
						// A reply with no data, class id 0 or a null class name is dropped,
						// leaving the database and the screen unchanged.
						if(bean1 == null || bean1.getClassId() == 0 || bean1.getClassName() == null ) {
							//没有获取到信息 ，不需要加入数据库 不需要更新当前信息
							return;
						}
						contactsBean = bean1;
						// A failed database write is only printed; the screen is still refreshed
						// with the new data.
						try {
							homeDBHelper.insertOneContactsData(contactsBean, userId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						setUserData();
					}

					@Override
					protected void onFailure(String errMsg) {
						ToastUtil.show(UserInformActivity.this, errMsg);
					}

					@Override
					protected void onRestart() {
						// Repeats the request with the same class id and number.
						getUserDetail(classId, number);
					}
				});
		handles.add(requestHandle);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.userinform_chatBt:
			// The new-chat path logs an analytics event, opens the chat list with this contact and
			// message type 5, then closes the originating list screen and this one; otherwise it
			// only closes this screen.
			if (code.equals("goChat")) {
				MobclickAgent.onEvent(UserInformActivity.this, "contact_newdialogue");
				intent.setClass(this, ChatListActivity.class);
				intent.putExtra("title", contactsBean.getUsername());
				intent.putExtra("classId", contactsBean.getClassId());
				intent.putExtra("messageType", 5);
				intent.putExtra("contactsBean", contactsBean);
				intent.putExtra("isScreen", contactsBean.getIsScreen());
				startActivity(intent);
				// Relies on the static instance of the named list screen being set while this
				// screen is open.
				if (isfinish.equals("qun")) {
					QunContactsActivity.instance.finish();
				} else if (isfinish.equals("contacts")) {
					ContactsActivity.instance.finish();
					ContactsActivity.instance.finish();
				}
				finish();
			} else {
				finish();
			}
			break;
		case R.id.userinform_duanxinIv:
			// Re-checks the phone before building an smsto: URI for ACTION_SENDTO, which opens a
			// messaging app addressed to the number.
			if (contactsBean.getUserTel() != null && !contactsBean.getUserTel().equals("")) {
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:" + contactsBean.getUserTel()));
				startActivity(intent);
			}
			break;
		case R.id.userinform_mailIv:
			if (contactsBean.getMail() != null && !contactsBean.getMail().equals("")) {
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + contactsBean.getMail()));
				startActivity(intent);
			}
			break;
		case R.id.userinform_telIv:
			if (contactsBean.getUserTel() != null && !contactsBean.getUserTel().equals("")) {
				// Keeps the activity for the dialog and settings callbacks, where this would refer
				// to the anonymous listener.
				final Activity mContext = this;
				// The call is placed only after CALL_PHONE is granted; a denial shows a dialog
				// that can open the app's permission settings.
				XXPermissions.with(this).constantRequest().permission("android.permission.CALL_PHONE")
						.request(new OnPermission() {

							@Override
							public void hasPermission(List<String> granted, boolean isAll) {
								// Reuses the Intent created at the top of onClick, setting
								// ACTION_CALL so the number is dialed directly.
								intent.setAction(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + contactsBean.getUserTel()));
								startActivity(intent);
							}

							@Override
							public void noPermission(List<String> denied, boolean quick) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("授权管理");
								builder.setMessage("请先到权限管理中打开“相机”和“读写本机存储”权限。");
								builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										XXPermissions.gotoPermissionSettings(mContext);
										dialog.dismiss();
									}
								});
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								builder.show();
							}
						});
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The database helper is closed before the base class finishes its own teardown.
		homeDBHelper.closeDB();
		super.onDestroy();
	}

}
