/*
 * Shows attachment images in cells sized to fit four across, and lets the user open them in a
 * pager or delete them. imgs mirrors mList as a list of paths: setList rebuilds it, and a
 * successful delete removes the same index from both lists, so the pager's start index lines up
 * with the tapped cell. A long press builds a confirmation popup for that position. Confirming
 * sends the delete through AsyncHttpApi and, on success, updates both lists and tells the hosting
 * StudentShaiActivity to refresh.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ProImagePagerActivity;
import com.renrenor.homework.activity.StudentShaiActivity;
import com.renrenor.homework.bean.AttDtailsBean;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 附件图片的adapter
 * 
 */
public class MyAttImgAdapter extends BaseListAdapter<AttDtailsBean> {

	private AsyncHttpApi asyncHttpApi;
	/**
	 * Paths in the same order as mList, handed to the image pager as its whole list.
	 */
	private ArrayList<String> imgs = new ArrayList<String>();
	/**
	 * Replaced by a new popup on every long press, so it targets the last pressed position.
	 */
	PopupWindow mDeletPopupWindow;
	boolean isfeed;

	public MyAttImgAdapter(Activity mContext, boolean isfeed) {
		super(mContext);
		this.isfeed = isfeed;
		asyncHttpApi = AsyncHttpApi.getInstance(mContext);
	}

	@Override
	public void setList(ArrayList<AttDtailsBean> mList) {
		super.setList(mList);
		imgs.clear();
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				imgs.add(mList.get(i).getPath());
			}
		}
	}

	/**
	 * The popup fills the window; tapping its outer layout or the cancel button only dismisses it,
	 * while the ok button dismisses it and deletes the attachment at the captured position.
	 */
	private void initDeletPop(final int attachmentposition) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View form_vew = inflater
				.inflate(R.layout.delete_popup_window, null);
		mDeletPopupWindow = new PopupWindow(form_vew,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btn_pop_ok = (Button) form_vew.findViewById(R.id.btn_pop_ok);
		Button btn_pop_no = (Button) form_vew.findViewById(R.id.btn_pop_no);

		btn_pop_ok.setText("删除");
		btn_pop_no.setText("取消");
		
		form_vew.findViewById(R.id.delet_pop_ly).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletPopupWindow.dismiss();
					}
				});
		btn_pop_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
				deleteAtt(mList.get(attachmentposition).getId(), attachmentposition);
			}
		});
		btn_pop_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
	}

	private void showDeletPop() {
		// Toggles the popup: a showing popup is dismissed; otherwise it is made focusable and
		// shown at the bottom, anchored to the activity's title_back view, which the host layout
		// must contain.
		if (mDeletPopupWindow.isShowing()) {
			mDeletPopupWindow.dismiss();
		} else {
			mDeletPopupWindow.setFocusable(true);
			mDeletPopupWindow.showAtLocation((View) mContext.findViewById(R.id.title_back), Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_home_picture, null);
		}
		ImageView itemImg = (ImageView) convertView
				.findViewById(R.id.item_home_gride_Iv);
		setView(position, itemImg);

		itemImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ProImagePagerActivity.class);
				// The pager gets the full path list and the tapped position as its start index.
				intent.putExtra("imagelist", imgs);
				intent.putExtra("currentNum", position);
				intent.putExtra("code", "isshow");
				mContext.startActivity(intent);
			}
		});
		itemImg.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				initDeletPop(position);
				showDeletPop();
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Height is a quarter of the screen width after removing three spacing gaps and two side
	 * margins. For example, width 1080, spacing 10 and margin 20 give (1080 - 30 - 40) / 4 = 252
	 * by integer division; the width fills the parent.
	 */
	private void setView(int position, ImageView itemImg) {
		// 获取每条的高宽
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(mContext.getWindowManager().getDefaultDisplay().getWidth()
						- (int) (mContext.getResources().getDimension(
								R.dimen.img_horizontalSpacing) * 3) - (int) (mContext
						.getResources().getDimension(R.dimen.item_left_right) * 2)) / 4);
		itemImg.setLayoutParams(params);

		// 设置图片
		ImageLoader.getInstance().displayImage(
				mList.get(position).getPath(), itemImg,
				getOptions(R.drawable.cach_four), null);
	}
	
	/**
	 * 删除附件
	 */
	private void deleteAtt(final int attachmentId,final int possion){
		// The base class's progress dialog stays up until the success or failure callback
		// dismisses it.
		customDialog.showToastBgProgress();
		asyncHttpApi.deletAttachment(attachmentId, new MyJsonHttpResponseHandler(mContext) {
			
			@Override
			public void onSuccess(JSONObject response) {
				customDialog.dismiss();
				// Removing index possion from both lists keeps imgs parallel to mList; the host
				// must be a StudentShaiActivity for the refresh call that follows.
				mList.remove(possion);
				imgs.remove(possion);
			    MyAttImgAdapter.this.notifyDataSetChanged();
				((StudentShaiActivity)mContext).updatPic();
			}
			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(mContext, msg);
			}
			@Override
			protected void onRestart() {
				// Resends the same delete with the same attachment id and index.
				deleteAtt(attachmentId, possion);
			}
		});
	}
	
}
