/*
 * Lets the user write a text notice, pick one of their classes and send it through asyncHttpApi,
 * with one unsent draft kept in ChatDB. On start it loads the draft with message type 4 and send
 * type -1, restores its text and class, and deletes it from the database, so the draft exists only
 * on screen until the user leaves. Leaving with non-blank text opens a popup to save or discard
 * the draft. A successful send stores the notice as sent and returns it to the caller with result
 * code 1.
 */
package com.renrenor.homework.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.adapter.BaseListAdapter;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.ResultBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.EmojiFilter;
import com.renrenor.homework.tools.JsonUtil;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.Util;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateInformActivity extends BaseActivity implements OnClickListener{

	private ImageView tip ;
	/**
	 * True while the class list is expanded. It is toggled together with classListView visibility
	 * and the tip arrow drawable, so all three must be changed as a set.
	 */
	private boolean listShow = false ;
	private TextView class_tv ;
	private ListView classListView ;
	private EditText editText ;
	private ArrayList<IdNameBody> classInfo ;
	/**
	 * Class sent with the notice. It stays 0 until a draft or the first class sets it, and changes
	 * when a list row is tapped.
	 */
	private int currentclassId ;
	private ChatDB chatDB; //数据库
	
	private ChatBean chatBean ;
	PopupWindow mDeletePopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_createinform);
		//操作数据库的类
		chatDB = new ChatDB(CreateInformActivity.this);
		// Fetches this user's unsent draft, if any. The -1 is the same send type that setChatBean
		// writes for drafts.
		chatBean = chatDB.getNoSendTongzhiData(userId, 4, -1);//4为通知
		classInfo = LoginSp.getInstance(this).getClassInfo();
		initView();
		initDeletePop();
		if(chatBean != null){
			setDraft(chatBean);
			// The draft is removed right after it is shown, so it only comes back if the user
			// chooses to save it again when leaving.
			chatDB.deleteTongzhiOneChatData(userId, -1);
		}else if(classInfo.size() > 0){
			class_tv.setText(classInfo.get(0).getName());
			currentclassId = classInfo.get(0).getId();
		}
	}
	
	private void initDeletePop(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.delete_popup_window, null);
		// The popup fills the window. Tapping its background layout, outside the two buttons, only
		// dismisses it.
		mDeletePopupWindow = new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		mDeletePopupWindow.setAnimationStyle(R.style.anim_pop);
		Button ok = (Button)contentView.findViewById(R.id.btn_pop_ok);
		Button no = (Button)contentView.findViewById(R.id.btn_pop_no);
		ok.setText("保存草稿");
		no.setText("删除草稿");
		contentView.findViewById(R.id.delet_pop_ly).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletePopupWindow.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//将输入框的内容保存到草稿箱中
				saveDraft();
				mDeletePopupWindow.dismiss();
				finish();
			}
		});
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//删掉草稿箱中的内容
				chatDB.deleteTongzhiOneChatData(userId, -1);
				mDeletePopupWindow.dismiss();
				finish();
			}
		});
	}
	
	private void showDeletePop() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

		// Acts as a toggle, so a second call while the popup is showing closes it. Focusable is
		// set so the popup receives key events such as back while it is shown.
		if(mDeletePopupWindow.isShowing()){
			mDeletePopupWindow.dismiss();
		}else {
			mDeletePopupWindow.setFocusable(true);
			mDeletePopupWindow.showAtLocation((View) findViewById(R.id.title_text), Gravity.BOTTOM,0,  0);
		}
	}
	
	
	private void setDraft(ChatBean bean){
		editText.setText(bean.getContent());
		currentclassId = bean.getClassId();
		// Scans every class without stopping. If the draft's class is no longer in classInfo, the
		// label is left unchanged while currentclassId still takes the draft's id.
		for(int i = 0 ; i < classInfo.size() ; i++){
			if(classInfo.get(i).getId() == bean.getClassId()){
				class_tv.setText(classInfo.get(i).getName());
			}
		}
	}
	
	private void initView(){
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.createinform_class_ly).setOnClickListener(this);
		tip = (ImageView) findViewById(R.id.createinform_class_tip);
		((TextView) findViewById(R.id.title_right_text)).setText("发送");
		((TextView) findViewById(R.id.title_text)).setText("发广播");
		findViewById(R.id.title_right_text).setOnClickListener(this);
		classListView = (ListView) findViewById(R.id.createinform_list);
		ClassListAdapter adapter = new ClassListAdapter(this);
		classListView.setAdapter(adapter);
		adapter.setList(classInfo);
		classListView.setVisibility(View.GONE);
		// The arrow hint appears only when there is a choice, that is more than one class,
		// matching the size check in onClick.
		if(classInfo.size() <= 1)
			tip.setVisibility(View.GONE);
		else
			tip.setVisibility(View.VISIBLE);
		class_tv = (TextView) findViewById(R.id.createinform_class_text);
		editText = (EditText) findViewById(R.id.createinform_edit);
		//实时监控EditText中输入的字数
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			   
			}
			@Override
			public void afterTextChanged(Editable s) {
				//设置EditText中输入字的最大个数200
				Util.checkMax(CreateInformActivity.this, s, editText, 200, this);
			}
	    });
	}
	
	
	@Override
	public void onBackPressed() {
		// Only non-blank text counts as a draft. Empty or whitespace-only input exits without
		// asking.
		if(isSaveDraft()){
			showDeletePop();
		}else{
			super.onBackPressed();
		}
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_back: 
			if(isSaveDraft()){
				showDeletePop();
			}else{
				finish();
			}
			break;
		case R.id.createinform_class_ly: 
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
		    if(classInfo.size() > 1){
				if(listShow){
					tip.setBackgroundResource(R.drawable.createjob_arrow);
					classListView.setVisibility(View.GONE);
					listShow = false ;
				}else{
					tip.setBackgroundResource(R.drawable.classtip_down);
					classListView.setVisibility(View.VISIBLE);
					listShow = true ;
				}
			}
			break;
		case R.id.title_right_text: 
			String  contanier = editText.getText().toString().trim();
			// The text plus two filler characters goes through the emoji filter, and the two are
			// subtracted again. Any length difference means the filter removed something, and the
			// send is refused before the empty check runs.
			int emojiLength = EmojiFilter.filterEmoji(contanier+"ss").length() - 2;
			int realLength = contanier.length();
			if(emojiLength!=realLength){
				ToastUtil.show(this, "暂不支持发送表情");
				return;
			}
			if(TextUtils.isEmpty(contanier)){
				ToastUtil.show(getApplication(), "写点什么再发吧~");
				return;
			}
			if(TextUtils.isEmpty(currentclassId+""))
			{ToastUtil.show(getApplication(), "还没有选择班级哦");return;}
			// Progress is shown before the request and dismissed in both the success and failure
			// callbacks.
			customDialog.showToastBgProgress();
			MobclickAgent.onEvent(this, "sendnotice");
			createInform(currentclassId+"", contanier);
			break;
		default:
			break;
		}
	}
	
	private boolean isSaveDraft(){
		return !TextUtils.isEmpty(editText.getText().toString().trim());
	}
	
	
	/**把数据存入ChatBean中*/
	private ChatBean setChatBean(){
		ChatBean informBean = new ChatBean();
		informBean.setMessageId(-1);
		informBean.setSenderId(userId);
		informBean.setSenderName(trueName);
		informBean.setSenderUrl(userIcon);
		informBean.setSenderType(userType);
		// The title holds the class label currently on screen, so it follows the last class
		// chosen.
		informBean.setTitle(class_tv.getText().toString());
		informBean.setClassId(currentclassId);
		informBean.setContent(editText.getText().toString().trim());
		informBean.setTime(System.currentTimeMillis());
		informBean.setContentType(1);
		informBean.setMessageType(4);// 4为通知
		informBean.setNum(0);
		informBean.setIsComMsg(1);
		informBean.setMyId(userId);
		informBean.setMyName(trueName);
		informBean.setMyUrl(userIcon);
		informBean.setMyType(userType);
		informBean.setSendType(-1);// 0为发送成功，-1为未发送
		informBean.setDetelType(0);
		return informBean;
	}
	
	private void saveDraft(){
		// Deleting before inserting makes the saved draft replace the previous one instead of
		// adding a second.
		chatDB.deleteTongzhiOneChatData(userId, -1);
		chatDB.insertTongzhiChatData(setChatBean());
	}
	
	private void createInform(String amContanier , String content){
		RequestHandle requestHandle = asyncHttpApi.sendTongzhi(amContanier, content, new MyJsonHttpResponseHandler(CreateInformActivity.this) {
			
			@Override
			public void onSuccess(JSONObject response) {
				customDialog.dismiss();
				// The parsed result supplies the server id used below. The draft is then deleted
				// and the notice is rebuilt from the current screen with send type 0.
				ResultBean resultBean = JsonUtil.parseJson(response.toString(), ResultBean.class);
				ToastUtil.show(CreateInformActivity.this, "发布成功");
				chatDB.deleteTongzhiOneChatData(userId, -1);
				ChatBean informBean = setChatBean();
				informBean.setMessageId(resultBean.getData().getId());//获取ID
				informBean.setSendType(0);//0为发送成功
				chatDB.insertTongzhiChatData(informBean);//放入数据库
				Intent intent=new Intent();
				intent.putExtra("informData", informBean);
				// Hands the stored bean back to the starting activity under the extra informData,
				// with result code 1.
				setResult(1, intent);
				finish();
			}
			
			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(CreateInformActivity.this, "发送失败了哟~请重新发送");
			}
			
			@Override
			protected void onRestart() {
				// Reissues the request with the same class id and content when the handler asks
				// for a restart.
				createInform(amContanier , content);
			}
		});
		// Kept in the inherited handles list together with this screen's other requests.
		handles.add(requestHandle);
	}
	
	@Override
	protected void onDestroy() {
		//关闭数据库
		chatDB.closeDB();
		super.onDestroy();
	}
	
	
	/**
	 * Lists the user's classes. A row shows a check mark when its id equals currentclassId, and
	 * tapping a row makes that class current.
	 */
	private class ClassListAdapter extends BaseListAdapter<IdNameBody>{

		public ClassListAdapter(Activity context) {
			super(context);
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then reused through the ViewHolder tag, so the checked
			// state must be set on every bind, in both branches below.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_teacher_pop, null);
				ViewHolder holder = new ViewHolder();
				holder.view = convertView.findViewById(R.id.teacher_pop_item_Ly);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.teacher_pop_item_text);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.teacher_pop_item_check);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.nameTextView.setText(mList.get(position).getName());
			if(currentclassId == mList.get(position).getId()){
				holder.checkBox.setChecked(true);
				holder.nameTextView.setSelected(true);
				holder.view.setSelected(true);
			}else{
				holder.checkBox.setChecked(false);
				holder.nameTextView.setSelected(false);
				holder.view.setSelected(false);
			}
			// A new listener is bound on every bind so that it captures this row's position.
			holder.view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.checkBox.setChecked(true);
					holder.nameTextView.setSelected(true);
					currentclassId = mList.get(position).getId();
					class_tv.setText(mList.get(position).getName());
					classListView.setVisibility(View.GONE);
					listShow = false ;
					tip.setBackgroundResource(R.drawable.createjob_arrow);
					// Redraws all rows so the comparison above clears the previously checked row.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		private class ViewHolder{
			CheckBox checkBox ;
			TextView nameTextView ;
			View view ;
		}
	}
}
