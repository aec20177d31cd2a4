/*
 * Binds a list of ShuoShuoBean entries to item_shuoshuo rows, showing the author, time, text, one
 * image or an image grid, praise names, up to five comments, and controls to praise, delete or
 * open the entry. getView fills each recycled row and attaches click listeners that capture the
 * row position. Those listeners either start ShuoShuoDetailActivity or ProImagePagerActivity with
 * extras, or call the private request methods. Deletion always runs initDeletePop and then
 * showDeletePop, which share the mDeletPopupWindow field. Each request method shows customDialog.
 * On success it changes mList in place and calls notifyDataSetChanged so getView redraws; on
 * failure it shows a toast; onRestart sends the same request again.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.activity.ProImagePagerActivity;
import com.renrenor.homework.activity.ShuoShuoDetailActivity;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.bean.ShuoShuoBean;
import com.renrenor.homework.customview.GrideViewForScrollView;
import com.renrenor.homework.db.DBHelper;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Uses mList, mContext, customDialog and getOptions from BaseListAdapter; mContext is called with
 * findViewById, so it is the hosting activity.
 */
public class ShuoShuoAdapter extends BaseListAdapter<ShuoShuoBean> {

	/**
	 * Holds a row's child views, looked up once when the row is inflated and stored as its tag, so
	 * recycled rows skip the findViewById calls.
	 */
	private class ViewHolder {
		ImageView headerV;
		TextView nameV;
		TextView timeV;
		ImageView iv;
		TextView contentTv;
		TextView zanTv;
		TextView pinglunNumTv;
		ViewGroup pinglunListView;
		TextView deletTv;
		TextView zanPersonTv;
		TextView animTv;
		View zantoPinglunLine;
		View bottomLy;
		GrideViewForScrollView gridView;
		ImageView sanjiao;
	}
	
	private AsyncHttpApi asyncHttpApi;
	/**
	 * Compared with the entry creator and comment creator ids to decide who may delete.
	 */
	private String userId;
	/**
	 * Added to or removed from an entry's praise names after a praise request succeeds, so the
	 * summary updates without a reload.
	 */
	private String userName;
	/**
	 * Shown on zanTv when getIsDigg() is nonzero; zan is shown when it is 0.
	 */
	private Drawable nozan;
	private Drawable zan;
	private DBHelper db;
	/**
	 * Read once from LoginSp at construction; sent with every praise request and used as a key
	 * when local messages are deleted.
	 */
	private int classId;
	
	public ShuoShuoAdapter(Activity context,String userId,String userName){
		super(context);
		this.userId=userId;
		this.userName=userName;		
		asyncHttpApi = AsyncHttpApi.getInstance(context);
		db=new DBHelper(context);
		classId=LoginSp.getInstance(context).getChildClass().getId();
		zan=context.getResources().getDrawable(R.drawable.shuoshuo_zan);
		// Bounds must be set because setCompoundDrawables draws with the drawable's own bounds,
		// unlike the intrinsic-bounds variant.
		zan.setBounds(0, 0, zan.getMinimumWidth(), zan.getMinimumHeight());
		nozan=context.getResources().getDrawable(R.drawable.zan2);
		nozan.setBounds(0, 0, nozan.getMinimumWidth(), nozan.getMinimumHeight());
	}
	/**
	 * Replaced by every initDeletePop call; showDeletePop dereferences it, so initDeletePop must
	 * run first.
	 */
	PopupWindow mDeletPopupWindow;
	/**
	 * code 0 deletes the entry at shuoshuopossion, code 1 deletes comment pinglunpossion inside
	 * it, and any other code only dismisses. Ids are read from mList when OK is pressed, not when
	 * the popup is built. Example: (3,2,1) calls deleteShuoshuoPl with the id of comment 2 of
	 * entry 3.
	 */
	private void initDeletePop(final int shuoshuopossion, final int pinglunpossion, final int code) {
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View deletePopView = mLayoutInflater.inflate(R.layout.delete_popup_window, null);
		mDeletPopupWindow = new PopupWindow(deletePopView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A non-null background lets the popup react to outside touches and the back key.
		mDeletPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDeletPopupWindow.setAnimationStyle(R.style.anim_pop);
		Button btn_ok = (Button) deletePopView.findViewById(R.id.btn_pop_ok);
		Button btn_no = (Button) deletePopView.findViewById(R.id.btn_pop_no);
		btn_ok.setText("删除");
		btn_no.setText("取消");
		// The popup fills the parent, so a tap on the surrounding area closes it without deleting.
		deletePopView.findViewById(R.id.delet_pop_ly).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletPopupWindow.dismiss();
					}
				});
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
				if(code==0){
					deleteShuoshuo(mList.get(shuoshuopossion).getId(), shuoshuopossion);
				}else if(code==1){
					deleteShuoshuoPl(mList.get(shuoshuopossion).
							getComments().get(pinglunpossion).getId(), shuoshuopossion, pinglunpossion);
				}
			}
		});
		btn_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeletPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Toggles the popup. It anchors at the title_text view of the hosting activity, so that layout
	 * must contain that id. Focus is set first so the popup receives key events.
	 */
	private void showDeletePop(){
		if (mDeletPopupWindow.isShowing()) {
			mDeletPopupWindow.dismiss();
		} else {
			mDeletPopupWindow.setFocusable(true);
			mDeletPopupWindow.showAtLocation((View) mContext.findViewById(R.id.title_text), Gravity.BOTTOM,
					0, 0);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ShuoShuoBean bean=mList.get(position);
		if (convertView == null) {
			convertView=LayoutInflater.from(mContext).inflate(R.layout.item_shuoshuo, null);
			holder=new ViewHolder();
			holder.headerV=(ImageView) convertView.findViewById(R.id.item_shuoshuo_headIv);
			holder.nameV=(TextView) convertView.findViewById(R.id.item_shuoshuo_nameTv);
			holder.timeV=(TextView) convertView.findViewById(R.id.item_shuoshuo_timeTv);
			holder.contentTv=(TextView) convertView.findViewById(R.id.item_shuoshuo_contentTv);
			holder.zanTv=(TextView) convertView.findViewById(R.id.item_shuoshuo_zan);
			holder.deletTv=(TextView) convertView.findViewById(R.id.item_shuoshuo_delete);
			holder.pinglunNumTv=(TextView) convertView.findViewById(R.id.item_shuoshuo_pinglunnum);
			holder.zanPersonTv=(TextView) convertView.findViewById(R.id.item_shuoshuo_zanPersonTv);
			holder.pinglunListView=(ViewGroup) convertView.findViewById(R.id.item_shuoshuo_pinglunListView);
			holder.zantoPinglunLine=convertView.findViewById(R.id.item_shuoshuo_zanView);
			holder.bottomLy=convertView.findViewById(R.id.item_shuoshuo_bootmLy);
			holder.animTv=(TextView) convertView.findViewById(R.id.item_shuoshuo_zananiTv);
			holder.gridView=(GrideViewForScrollView)convertView.findViewById(R.id.item_shuoshuo_contentgrid);
			holder.iv=(ImageView)convertView.findViewById(R.id.item_shuoshuo_contentPic);
			holder.sanjiao=(ImageView) convertView.findViewById(R.id.item_shuoshuo_sanjiao);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(bean.getUserIcon(), holder.headerV, getOptions(R.drawable.icon_person_small), null);
		holder.nameV.setText(bean.getUsername());
		holder.timeV.setText(DateTool.format(DateTool.timeLong2Date3(bean.getCreateTime())));
		if(TextUtils.isEmpty(bean.getContent())){
			holder.contentTv.setVisibility(View.GONE);
		}else{
			holder.contentTv.setVisibility(View.VISIBLE);
			holder.contentTv.setText(bean.getContent());
		}
		// The count is turned into a string because setText(int) would treat the number as a
		// resource id.
		holder.pinglunNumTv.setText(""+bean.getCommentNum());
		// One image uses the single ImageView, which opens the pager at index 0. Two or more
		// images fill the grid through a new ShuoShuoImgAdapter. Null or empty hides both.
		if(bean.getImgs()!=null&&bean.getImgs().size()>0){
			if (bean.getImgs().size()==1) {
				holder.iv.setVisibility(View.VISIBLE);
				holder.gridView.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(bean.getImgs().get(0), holder.iv, getOptions(R.drawable.cach_one), null);
				holder.iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(mContext,
								ProImagePagerActivity.class);
						intent.putExtra("imagelist", bean.getImgs());
						intent.putExtra("currentNum", 0);
						intent.putExtra("code", "isshow");
						mContext.startActivity(intent);
					}
				});
			}else{
				holder.iv.setVisibility(View.GONE);
				holder.gridView.setVisibility(View.VISIBLE);
				ShuoShuoImgAdapter shuoShuoAdapter=new ShuoShuoImgAdapter(mContext,true,bean.getImgs());
				shuoShuoAdapter.setList(bean.getImgs());
				holder.gridView.setAdapter(shuoShuoAdapter);	
			}
		}else{
			holder.iv.setVisibility(View.GONE);
			holder.gridView.setVisibility(View.GONE);
		}
		// The bottom area shows when praise names or comments exist, and the divider only when
		// both do. Example: 2 names and 0 comments show bottomLy but hide zantoPinglunLine.
		if ((bean.getPraiseNames() != null&&bean.getPraiseNames().size()!=0)
				||( bean.getComments() != null&&bean.getComments().size()!=0)) {
			holder.sanjiao.setVisibility(View.VISIBLE);
			holder.bottomLy.setVisibility(View.VISIBLE);
			if ((bean.getPraiseNames() != null && bean.getPraiseNames().size()!=0)
					&&(bean.getComments() != null&&bean.getComments().size()!=0)){
				holder.zantoPinglunLine.setVisibility(View.VISIBLE);
			}else{
				holder.zantoPinglunLine.setVisibility(View.GONE);
			}
		} else{
			holder.bottomLy.setVisibility(View.GONE);
			holder.sanjiao.setVisibility(View.GONE);	
		}
		// The count comes from getPraiseNum, but with no names the text is "0" whatever that
		// number is. More than three names keep the first three and add "...等" plus the count plus
		// "人". Example: [A,B,C,D] with a count of 7 gives "A,B,C...等7人", and [A,B] gives "A,B".
		if(bean.getPraiseNames()!=null&&bean.getPraiseNames().size()>0){		
			holder.zanTv.setText(""+bean.getPraiseNum());
			holder.zanPersonTv.setVisibility(View.VISIBLE);
			String zanPersonStr="";
			if (bean.getPraiseNames().size()>3) {
				for (int i = 0; i < 3; i++) {
					if(i<2){
						zanPersonStr=zanPersonStr+bean.getPraiseNames().get(i)+",";
					}else{
						zanPersonStr=zanPersonStr+bean.getPraiseNames().get(i);
					}
				}
				zanPersonStr=zanPersonStr+"...等"+bean.getPraiseNum()+"人";
			}else{
				for (int i = 0; i < bean.getPraiseNames().size(); i++) {
					if(i<bean.getPraiseNames().size()-1){
						zanPersonStr=zanPersonStr+bean.getPraiseNames().get(i)+",";
					}else{
						zanPersonStr=zanPersonStr+bean.getPraiseNames().get(i);
					}
				}
			}
			holder.zanPersonTv.setText(zanPersonStr);
		}else{
			holder.zanPersonTv.setVisibility(View.GONE);
			holder.zanTv.setText("0");
		}
		
		// The icon is chosen from getIsDigg: 0 gets zan, anything else nozan.
		if(bean.getIsDigg()==0){
			holder.zanTv.setCompoundDrawables(zan, null, null, null);
		}else{
			holder.zanTv.setCompoundDrawables(nozan, null, null, null);
		}	
		
		// Delete shows for the entry's own author, or for a "teacher" user whose child class
		// reports isSureTeacher or isCreater. All other users get GONE.
		if(bean.getUserId()!=null&&bean.getUserId().equals(userId)){
			holder.deletTv.setVisibility(View.VISIBLE);
		}else {
			if(MyApplication.currentUserType.equals("teacher")){
				if (LoginSp.getInstance(mContext)
						.getChildClass().isSureTeacher()) {
					holder.deletTv.setVisibility(View.VISIBLE);
				}else{
					if (LoginSp.getInstance(mContext).getChildClass().isCreater()) {
						holder.deletTv.setVisibility(View.VISIBLE);
					}else {
						holder.deletTv.setVisibility(View.GONE);
					}
				}
				
			}else {
				holder.deletTv.setVisibility(View.GONE);
			}
		}
	
		if(bean.getComments()!=null&&bean.getComments().size()>0){
			// Cleared first because a recycled row still holds the previous entry's comment views.
			// At most five comments are drawn. Example: 8 comments give 5 rows.
			holder.pinglunListView.removeAllViews();
			int size;
			if(bean.getComments().size()>5){
				size=5;
			}else{
				size=bean.getComments().size();
			}
			for (int i = 0; i < size; i++) {
				holder.pinglunListView.setVisibility(View.VISIBLE);
				View pinglunView=LayoutInflater.from(mContext).inflate(R.layout.item_homeshuoshuo_pinglun, null);
				TextView pinglunTv=(TextView) pinglunView.findViewById(R.id.item_homeshuoshuo_pinglunTv);
				final ProblemRequstBodyBean requstBodyBean=bean.getComments().get(i);
				// Type 0 renders "name:content". Any other type puts 回复 and getToUserName between
				// the name and the content.
				if(requstBodyBean.getType()==0){
					pinglunTv.setText(Html.fromHtml("<font color=#4a7bba>"+requstBodyBean.getTrueName()+"</font>:"+requstBodyBean.getContent()));	
				}else{
					pinglunTv.setText(Html.fromHtml("<font color=#4a7bba>"+requstBodyBean.getTrueName()+"</font>回复<font color=#4a7bba>"+requstBodyBean.getToUserName()+"</font>:"+requstBodyBean.getContent()));
				}
				// Copies the loop index into a final local so the listener keeps this comment's
				// index.
				final int huifuPosion=i;
				pinglunTv.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Tapping your own comment opens the delete popup with code 1. Any other
						// comment opens the detail screen with code 2 and that comment's index.
						if(requstBodyBean.getCreaterId().equals(userId)){
							initDeletePop(position,huifuPosion,1);
							showDeletePop();
						}else {
							Intent intent = new Intent(mContext,
									ShuoShuoDetailActivity.class);
							intent.putExtra("shuoshuo", bean);
							if(requstBodyBean.getCreaterId().equals(userId)){
								intent.putExtra("huifuPosion", -1);
								intent.putExtra("code", 1);
							}else{
								intent.putExtra("code", 2);
								intent.putExtra("huifuPosion", huifuPosion);
							}
							intent.putExtra("clickPosition", position);
							mContext.startActivity(intent);
						}
						
					}
				});
				holder.pinglunListView.addView(pinglunView);				
			}
			// Compares the server count getCommentNum, not the list size, with the rows drawn.
			// When more exist, one extra row opens the detail screen with code 0.
			if(bean.getCommentNum()>size){
				View pinglunView=LayoutInflater.from(mContext).inflate(R.layout.item_homeshuoshuo_pinglun, null);
				TextView pinglunTv=(TextView) pinglunView.findViewById(R.id.item_homeshuoshuo_pinglunTv);
				pinglunTv.setText(Html.fromHtml("<font color=#4a7bba>查看全部"+bean.getCommentNum()+"条评论</font>"));
				pinglunTv.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								ShuoShuoDetailActivity.class);
						intent.putExtra("shuoshuo", bean);
						intent.putExtra("code", 0);
						intent.putExtra("clickPosition", position);
						intent.putExtra("huifuPosion", -1);
						mContext.startActivity(intent);
					}
				});
				holder.pinglunListView.addView(pinglunView);
			}
		}else {
			holder.pinglunListView.setVisibility(View.GONE);
		}
		
		// The comment count opens the detail screen with code 1 and huifuPosion -1.
		holder.pinglunNumTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ShuoShuoDetailActivity.class);
				intent.putExtra("shuoshuo", bean);
				intent.putExtra("code", 1);
				intent.putExtra("huifuPosion", -1);
				intent.putExtra("clickPosition", position);
				mContext.startActivity(intent);
			}
		});
		holder.deletTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Code 0 deletes the whole entry, so the comment index 0 is ignored.
				initDeletePop(position,0,0);
				showDeletePop();
		}
		});
		
		holder.zanTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads getIsDigg at click time, so the same view sends a praise or an unpraise
				// depending on the current state. bean.getId() is passed as both object ids with
				// objType 32, and holder is passed so the success path can animate this row.
				if(bean.getIsDigg()==0){
					zanShuoshuo(bean.getId(), classId, bean.getId(),32,position,holder);
				}else{
					noZanShuoshuo(bean.getId(), classId, bean.getId(),32,position,holder);
				}
			}
		});
		
		// A tap anywhere else on the row opens the detail screen with code 0 and huifuPosion -1.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ShuoShuoDetailActivity.class);
				intent.putExtra("shuoshuo", bean);
				intent.putExtra("code", 0);
				intent.putExtra("huifuPosion", -1);
				intent.putExtra("clickPosition", position);
				mContext.startActivity(intent);
			}
		});	
		return convertView;
	}
	
	/**
	 * possion is a list index captured when the row was bound. On success the entry is removed by
	 * that index, matching local messages keyed by userId, classId, "32" and the entry id are
	 * deleted, and the DB is closed.
	 */
	private void deleteShuoshuo(final int talkShowId,final int possion){
		customDialog.showToastBgProgress();
		asyncHttpApi.deleteShuoshuo(talkShowId, new MyJsonHttpResponseHandler(mContext) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				customDialog.dismiss();
				mList.remove(possion);
				db.deleteMessageData2TopIdAndType(userId, classId+"", "32", ""+talkShowId, "");
				db.closeDB();
				notifyDataSetChanged();
			    // An empty list makes the adapter cast mContext to MainActivity and call
			    // updateShuoShuo, so an empty list requires that host.
			    if(mList.size()==0){
			    	((MainActivity)mContext).updateShuoShuo();
				}
			}
			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(mContext.getApplication(), msg);
			}
			@Override
			protected void onRestart() {
				// Sends the same request again with the same arguments.
				deleteShuoshuo( talkShowId, possion);
			}
		});
	}
	
	/**
	 * On success the comment is removed by index and commentNum is lowered by one so the overflow
	 * row stays consistent. Example: 6 comments draw 5 rows plus the overflow row; after one
	 * deletion the count is 5, 5>5 is false, and the overflow row disappears.
	 */
	private void deleteShuoshuoPl(final int commentId,final int shuoshuopossion,final int pinglunpossion){
		customDialog.showToastBgProgress();
		asyncHttpApi.deleteShuoshuoPl(commentId, new MyJsonHttpResponseHandler(mContext) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				customDialog.dismiss();
				mList.get(shuoshuopossion).getComments().remove(pinglunpossion);
				mList.get(shuoshuopossion).setCommentNum(mList.get(shuoshuopossion).getCommentNum()-1);
				notifyDataSetChanged();
			}
			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(mContext.getApplication(), msg);
			}
			@Override
			protected void onRestart() {
				deleteShuoshuoPl( commentId, shuoshuopossion, pinglunpossion);
			}
		});
	}
	
	/**
	 * On success userName is added to the praise names, isDigg is set to 1 and praiseNum goes up
	 * by one. "+1" then animates on this row's animTv, and notifyDataSetChanged rebinds the row
	 * from the changed bean.
	 */
	private void zanShuoshuo(final int currObjId,final int classId,final int objId,final int objType,
			final int possion,final ViewHolder holder){
		customDialog.showToastBgProgress();
		asyncHttpApi.zanShuoshuo(currObjId, classId, objId, objType,new MyJsonHttpResponseHandler(mContext) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				customDialog.dismiss();
				mList.get(possion).getPraiseNames().add(userName);
				mList.get(possion).setIsDigg(1);
				mList.get(possion).setPraiseNum(mList.get(possion).getPraiseNum()+1);
				final Animation am = AnimationUtils.loadAnimation(mContext,R.anim.nn);
				holder.animTv.setVisibility(View.VISIBLE);
				holder.animTv.setText("+1");
				holder.animTv.startAnimation(am);
				// Hides the animation label 1000 ms later so it does not stay on screen after the
				// animation ends.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						holder.animTv.setVisibility(View.GONE);
					}
				}, 1000);
				// The icon is switched right away, before the redraw, so it changes together with
				// the "+1" animation.
				holder.zanTv.setCompoundDrawables(nozan, null, null, null);
				notifyDataSetChanged();
			}
			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(mContext.getApplication(), msg);
			}
			@Override
			protected void onRestart() {
				zanShuoshuo( currObjId, classId, objId, objType, possion, holder);
			}
		});
	}
	
	/**
	 * Mirror of zanShuoshuo. On success every praise name equal to userName is removed, praiseNum
	 * goes down by one, isDigg is set to 0 and "-1" is animated.
	 */
	private void noZanShuoshuo(final int currObjId,final int classId,final int objId,final int objType,
			final int possion,final ViewHolder holder){
		customDialog.showToastBgProgress();
		asyncHttpApi.noZanShuoshuo(currObjId, classId, objId, objType,new MyJsonHttpResponseHandler(mContext) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				customDialog.dismiss();
				for (int i = 0; i < mList.get(possion).getPraiseNames().size(); i++) {
					if(mList.get(possion).getPraiseNames().get(i).equals(userName)){
						mList.get(possion).getPraiseNames().remove(i);
					}
				}
				mList.get(possion).setPraiseNum(mList.get(possion).getPraiseNum()-1);
				mList.get(possion).setIsDigg(0);
				final Animation am = AnimationUtils.loadAnimation(mContext,R.anim.nn);
				holder.animTv.setVisibility(View.VISIBLE);
				holder.animTv.setText("-1");
				holder.animTv.startAnimation(am);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						holder.animTv.setVisibility(View.GONE);
					}
				}, 1000);
				// Puts back the zan icon, which matches isDigg 0 in getView, so the rebind shows
				// the same icon.
				holder.zanTv.setCompoundDrawables(zan, null, null, null);
				notifyDataSetChanged();
			}
			@Override
			protected void onFailure(String msg) {
				customDialog.dismiss();
				ToastUtil.show(mContext.getApplication(), msg);
			}
			@Override
			protected void onRestart() {
				noZanShuoshuo( currObjId, classId, objId, objType, possion, holder);
			}
		});
	}

}
