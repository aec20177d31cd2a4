/*
 * Shows the chat list as swipeable rows, one per ChatBean, and lets a row be deleted from its
 * swipe menu. The list is supplied by setList and edited in place by remove and addFirst, and each
 * edit calls notifyDataSetChanged so the list view rebinds. generateView inflates an empty row,
 * and fillValues binds its title, preview, time, icon and unread badge, reading unread counts from
 * ChatDB by message type. Deletion runs in GetDataTask: the chat's records leave the database on a
 * worker thread, then the bean leaves mData and the hosting activity refreshes its chat count.
 */
package com.renrenor.homework.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.bean.ChatBean;
import com.renrenor.homework.db.ChatDB;
import com.renrenor.homework.swip.SimpleSwipeListener;
import com.renrenor.homework.swip.SwipeLayout;
import com.renrenor.homework.tools.BitmapUtil;
import com.renrenor.homework.tools.CustomDialog;
import com.renrenor.homework.tools.DateTool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CommunicationAdapter extends BaseSwipeAdapter{
	/**
	 * Used both for unread counts while binding rows and for deleting a chat's records in
	 * GetDataTask.
	 */
	private ChatDB mChatDB;
	/**
	 * Stays null until setList is called, so setList must run before the list view asks for
	 * getCount.
	 */
	private ArrayList<ChatBean> mData;
	private Context mContext;
    protected CustomDialog customDialog;
	/**
	 * The context is cast to MainActivity in GetDataTask, so it must be that activity; the
	 * progress dialog is also built on it.
	 */
	public CommunicationAdapter(Context context) {
		mContext=context;
		mChatDB=new ChatDB(mContext);
		customDialog=new CustomDialog(mContext, new Handler());
	}
	/**
	 * An index at or beyond the list size is ignored, and no refresh happens.
	 */
	public void remove(int i){
		if (i<mData.size()) {
			mData.remove(i);
		notifyDataSetChanged();
		}
	}
	/**
	 * Matching uses equals through contains and remove; nothing is refreshed when the bean is
	 * absent.
	 */
	public void remove(ChatBean bean) {
		if (mData.contains(bean)) {
			mData.remove(bean);
		notifyDataSetChanged();
		}
	}
	/**
	 * Moves a chat to the top, dropping an equal bean first so it is not shown twice, e.g. [A, B,
	 * C] with B gives [B, A, C].
	 */
	public void addFirst(ChatBean bean){
		if (mData.contains(bean)) {
			mData.remove(bean);
		}
		mData.add(0,bean);
		notifyDataSetChanged();
	}
	/**
	 * Keeps the caller's list object itself, so later edits here change that list too.
	 */
	public void setList(ArrayList<ChatBean> data) {
		mData=data;
		notifyDataSetChanged();
	}

    @Override
	public int getCount() {
		return mData.size();
	}
    @Override
	public Object getItem(int position) {
		return mData.get(position);
	}
    @Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when rows are removed.
		return position;
	}
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}
	@Override
	public View generateView(final int position, ViewGroup parent) {
		View v=LayoutInflater.from(mContext).inflate(R.layout.item_communication, parent, false);
		return v;
	}

	@Override
	public void fillValues(int position, View convertView) {
		// Binds one row; views are found by id on every call because no holder is kept.
		final ChatBean bean = mData.get(position);
		TextView name=(TextView) convertView.findViewById(R.id.item_communication_name);
		TextView msg=(TextView) convertView.findViewById(R.id.item_communication_msg);
		TextView unreadmsg=(TextView) convertView.findViewById(R.id.item_communication_unreadmsg);
		TextView time=(TextView) convertView.findViewById(R.id.item_communication_time);
		final ImageView iv=(ImageView) convertView.findViewById(R.id.item_communication_icon); 
		ImageView iscrean=(ImageView) convertView.findViewById(R.id.item_communication_iscrean); 

		 final SwipeLayout swipeLayout =(SwipeLayout)convertView.findViewById(getSwipeLayoutResourceId(position));
		        View ll_menu = convertView.findViewById(R.id.ll_menu);
		        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
		            @Override
		            public void onOpen(SwipeLayout layout) {
		            }
		        });
		        swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
		            @Override
		            public void onDoubleClick(SwipeLayout layout, boolean surface) {
		            }
		        });

		        // Tapping the revealed menu closes the swipe and starts deleting that row's chat
		        // by its position.
		        ll_menu.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                swipeLayout.close();
		                new GetDataTask().execute(position);
		            }
		        });
		        // Title: type 5 shows the sender's name, type 4 a fixed broadcast label, and all
		        // other types the bean's title.
		        if(bean.getMessageType()==5){
		        	name.setText(bean.getSenderName());        	
		        }else if(bean.getMessageType()==4){
		        	name.setText("班级广播");        	 
		        }else{
		       	 name.setText(bean.getTitle());   
		        }
		        // Preview: outside type 5 the sender's name is prefixed; content type 1 is
		        // rendered from HTML there but set as plain text for type 5, and content types 2
		        // and 3 show a bracketed placeholder.
		        if (bean.getMessageType()!=5) {//班级  
		        	if(bean.getContentType()==1){//文字
		        		 msg.setText(bean.getSenderName()+":"+Html.fromHtml(bean.getContent()),TextView.BufferType.SPANNABLE); 		        	
		        	}else if(bean.getContentType()==2){//语音
		        		msg.setText(bean.getSenderName()+":[语音]"); 
		        	}else if(bean.getContentType()==3){//图片
		        		msg.setText(bean.getSenderName()+":[图片]"); 
		        	}
		        }else{//单聊 		        	
		        	if(bean.getContentType()==1){//文字
		        		msg.setText(bean.getContent(), TextView.BufferType.SPANNABLE);     	
		        	}else if(bean.getContentType()==2){//语音
		        		msg.setText("[语音]"); 
		        	}else if(bean.getContentType()==3){//图片
		        		msg.setText("[图片]"); 
		        	}
		        }
		       // The stored time is converted to a date and formatted for the chat list.
		       time.setText(DateTool.formatChat(DateTool.timeLong2Date3(bean.getTime()), false));
		       // Type 5 loads the sender's avatar and counts unread messages between this user and
		       // that sender.
		       if (bean.getMessageType()==5) {//单聊 
		    	   ImageLoader.getInstance().displayImage(bean.getSenderUrl(),iv,getOptions(R.drawable.icon_person_big), null);
		        iscrean.setVisibility(View.GONE);    	   
		        int num =mChatDB.getSomeOneDanChatCount(bean.getMyId(), bean.getSenderId(), 5);
		        // Badge rule used in all three branches: hidden at 0, the count up to 99, "99+"
		        // above, e.g. 7 shows "7" and 150 shows "99+".
		        if(num>0){
		        	unreadmsg.setVisibility(View.VISIBLE);
		        	if(num<=99){
		        		unreadmsg.setText(num+"");
		        	}else{
		        	    	unreadmsg.setText("99+");
		        	    } 
		            }else{
		            	unreadmsg.setVisibility(View.GONE);
		             }
		        }else if(bean.getMessageType()==4){//班级广播
		            iv.setImageResource(R.drawable.icon_tongzhi);
		            iscrean.setVisibility(View.GONE);
		            // Broadcast rows get a fixed icon and an unread count for type 4 only.
		            int num =mChatDB.getChatTongzhiCount(bean.getMyId(),4);
		        	if(num>0){
			        	unreadmsg.setVisibility(View.VISIBLE);
			        	if(num<=99){
			        		unreadmsg.setText(num+"");
			        	}else{
			        	    	unreadmsg.setText("99+");
			        	    } 
			            }else{
			            	unreadmsg.setVisibility(View.GONE);
			            }
		        }else {//群聊    	   
		        	// When getIsScreen is 0 the group's unread count is shown; otherwise the
		        	// iscrean indicator is shown and the badge hidden whatever the count.
		        	if(bean.getIsScreen()==0){
		        		iscrean.setVisibility(View.GONE);
		        		 int num =mChatDB.getChatQunCount(bean.getMyId(), bean.getMessageType() ,bean.getClassId());
		        		 if(num>0){
		        			 unreadmsg.setVisibility(View.VISIBLE);
		                      if(num<=99){
		        		     unreadmsg.setText(num+"");
		                      }else{
		                    	  unreadmsg.setText("99+");
		                      }
		                }else{
		                	unreadmsg.setVisibility(View.GONE);
		                }	    		
		            }else{
		            	iscrean.setVisibility(View.VISIBLE);
		            	unreadmsg.setVisibility(View.GONE);
		             }
		        	// The group icon is picked by message type 6 to 9.
		        	if(bean.getMessageType()==6){
		        		iv.setImageResource(R.drawable.qun_xiao);
		        	}else if(bean.getMessageType()==7){
		        		iv.setImageResource(R.drawable.qun_shi);
		        	}else if(bean.getMessageType()==8){
			        	 iv.setImageResource(R.drawable.qun_jia);
			        }else if(bean.getMessageType()==9){
				        	iv.setImageResource(R.drawable.qun_xue);
				        }
		        }
		 
	}
	private DisplayImageOptions getOptions(int res){
		return BitmapUtil.getDisplayImageOptions(res);
	}

    /**
     * Deletes one chat: a progress dialog shows on the UI thread, records are deleted by message
     * type in the background, then the row is removed and the activity updated.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, Integer> {
        private ChatBean bean=new ChatBean();
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	customDialog.showToastBgProgress();
        }
        @Override
		protected Integer doInBackground(Integer... position) {
        	// The position indexes mData as it stood when the menu was tapped.
        	bean=mData.get(position[0]);
	           // Deletes the one-to-one chat with this sender for type 5, all broadcasts for type
	           // 4, and otherwise the group chats of that type and class.
	           if(bean.getMessageType()==5){
	        	   mChatDB.setOneDanChatDelete(bean.getMyId(), bean.getSenderId());
	           }else if(bean.getMessageType()==4){
	   	           mChatDB.setTongzhiChatsDelete(bean.getMyId(), 4);
	           }else{
	        	   mChatDB.setQunChatsDelete(bean.getMyId(), mData.get(position[0]).getMessageType(),bean.getClassId());
	           }
        	return position[0];
        }
        @Override
		protected void onPostExecute(Integer result) {
        	super.onPostExecute(result);
           customDialog.dismiss();
           // Removal goes by the bean captured in doInBackground, not by the returned position.
           mData.remove(bean);
           notifyDataSetChanged();
           System.out.println("$$$$$$$$$$$$$"+mData.size());
        	((MainActivity)mContext).setChatNum();
        	if(mData==null||mData.size()==0){
        	((MainActivity)mContext).updataCommunictionView(mData);
        }
        }
    }

}
