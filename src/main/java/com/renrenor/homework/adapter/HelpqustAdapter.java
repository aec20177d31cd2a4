/*
 * Lists help requests from mList, showing the author's avatar, name, time, reply count and either
 * a text body or a tappable voice clip. getView reuses each row's ViewHolder through the view tag
 * and hands voice rows to setVoice. Tapping a clip plays the file cached under a name derived from
 * its URL, or first fetches it with downloadVoice and writes it to that path. Both paths set the
 * shared VoicePlayUtil.listener so that play start and finish recolour that row's duration text
 * and icon.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.BaseActivity;
import com.renrenor.homework.activity.BaseFragmentActivity;
import com.renrenor.homework.bean.ProblemRequstBodyBean;
import com.renrenor.homework.net.AsyncHttpApi;
import com.renrenor.homework.tools.ByteUtil;
import com.renrenor.homework.tools.DateTool;
import com.renrenor.homework.tools.ToastUtil;
import com.renrenor.homework.tools.VoicePlayUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class HelpqustAdapter extends BaseListAdapter<ProblemRequstBodyBean>{
     /**
      * Compared with each request's creator id to decide when the author is shown as the current
      * user.
      */
     private String userId;
	public HelpqustAdapter(Activity activity,String userId) {
		super(activity);
		this.userId=userId;
	}
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	private class ViewHolder {
		ImageView headerV;
		TextView nameV, timeV,numTv;
		TextView contentTv;
		View voicelayout;
        TextView voice_text;
        ImageView voice_speaker; 
        ImageView voice_play;   
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ProblemRequstBodyBean helpRequstBodyBean=mList.get(position);
		if (convertView == null) {
				// The holder is attached as the tag here and read back below for both new and
				// recycled rows.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_helpqust, null);
				final ViewHolder holder = new ViewHolder();
				holder.headerV = (ImageView) convertView.findViewById(R.id.item_helprequsr_headIv);
				holder.nameV = (TextView) convertView.findViewById(R.id.item_helprequsr_nameTv);
				holder.timeV = (TextView) convertView.findViewById(R.id.item_helprequsr_timeTv);
				holder.numTv= (TextView) convertView.findViewById(R.id.item_helprequsr_numTv);
				holder.contentTv= (TextView) convertView.findViewById(R.id.item_helprequsr_contentTv);
				holder.voicelayout =  convertView.findViewById(R.id.item_helprequsr_voicelayout);
				holder.voice_text = (TextView) convertView.findViewById(R.id.item_helprequsr_voice_text);
				holder.voice_speaker = (ImageView) convertView.findViewById(R.id.item_helprequsr_voice);
				holder.voice_play = (ImageView) convertView.findViewById(R.id.item_helprequsr_play); 
				convertView.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder) convertView.getTag();

			ImageLoader.getInstance().displayImage(helpRequstBodyBean.getUserIcon(), holder.headerV, getOptions(R.drawable.icon_person_small), null);
			holder.timeV.setText(DateTool.format(DateTool.timeLong2Date3(helpRequstBodyBean.getCreateTime())));
			
			// The author shows as "我" when the creator id equals the user id given to the
			// constructor; getCreaterId must be non-null for this call.
			if(helpRequstBodyBean.getCreaterId().equals(this.userId)){
				holder.nameV.setText("我");
			}else{
				holder.nameV.setText(helpRequstBodyBean.getTrueName());
			}
			// Content type 1 shows the text and hides the voice row; type 2 does the reverse and
			// wires up the clip.
			if(helpRequstBodyBean.getContentType()==1){
				holder.contentTv.setVisibility(View.VISIBLE);
				holder.contentTv.setText(helpRequstBodyBean.getContent());
				holder.voicelayout.setVisibility(View.GONE);
			}else if(helpRequstBodyBean.getContentType()==2){				
				holder.contentTv.setVisibility(View.GONE);
				holder.voicelayout.setVisibility(View.VISIBLE);
				setVoice(holder, helpRequstBodyBean, position);
			}
		    // The reply count is turned into a string so setText does not take the int as a
		    // resource id.
		    holder.numTv.setText(helpRequstBodyBean.getReplyNum()+"");
		    holder.contentTv.setText(helpRequstBodyBean.getContent());
	
	
		return convertView;
	}
	/**
	 * For voice rows the content field holds the clip's URL, and the label shows the clip length
	 * followed by a seconds mark.
	 */
	private void setVoice(final ViewHolder holder,final ProblemRequstBodyBean bean,final int position) {
		holder.voice_text.setText(bean.getLength()+"″");
		final String url = bean.getContent();
		holder.voicelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The local file name is derived from the URL, so a clip fetched once is played
				// from disk on later taps.
				if(ByteUtil.checkFile(ByteUtil.getVoiceName(url))){//本地存在，直接使用
					try {	
			    		VoicePlayUtil.playVoiceUrl(ByteUtil.getVoiceName(url), holder.voice_speaker, true, position, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
			    		// The listener is one static slot, so the clip started last decides which
			    		// row's views react to start and finish.
			    		VoicePlayUtil.listener=new VoicePlayUtil.PlayListener() {
							@Override
							public void start() {
								// White text with the play icon marks the clip as playing; finish
								// restores the other colour and the stop icon.
								holder.voice_text.setTextColor(Color.parseColor("#ffffff"));
								holder.voice_play.setImageResource(R.drawable.home_item_play);
							}
							@Override
							public void finish() {
								holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
								holder.voice_play.setImageResource(R.drawable.home_item_stop);
							}
						};
			    	} catch(Exception e){
			    		// If playback throws, the row is put back to its idle look.
			    		e.printStackTrace();
						holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
						holder.voice_play.setImageResource(R.drawable.home_item_stop);
			    	}
				}else{
					downloadVoice(holder, url, ByteUtil.getVoiceName(url), holder.voice_speaker, position);
				}

			}
		});		
	}
	/**
	 * Fetches the clip, writes the bytes to path, then plays it the same way as a cached file.
	 */
	private void downloadVoice(final ViewHolder holder,String url, final String path, final ImageView imageView, final int position){
		RequestHandle handle=AsyncHttpApi.getInstance(mContext).download(url,new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	// The file is written before playback so that the next tap finds it through
            	// checkFile.
            	ByteUtil.getFile(responseBody, path);
            	try {	
            		VoicePlayUtil.playVoiceUrl(path, imageView, true, position, VoicePlayUtil.VOICEPAGE.HOMEWORKFEED);
            		VoicePlayUtil.listener=new VoicePlayUtil.PlayListener() {
						@Override
						public void start() {
							holder.voice_text.setTextColor(Color.parseColor("#ffffff"));
							holder.voice_play.setImageResource(R.drawable.home_item_play);
						}
						@Override
						public void finish() {
							holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
							holder.voice_play.setImageResource(R.drawable.home_item_stop);
						}
					};
            	} catch(Exception e){
            		e.printStackTrace();
					holder.voice_text.setTextColor(Color.parseColor("#9ac047"));
					holder.voice_play.setImageResource(R.drawable.home_item_stop);
            	}

            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
            	// On failure only a toast is shown and no file is written.
            	ToastUtil.show(mContext.getApplication(),"下载语音失败");
            }
        });   
        // The request handle is added to the hosting activity's handles list only when it is one
        // of these two base activity types.
        if(mContext instanceof BaseActivity)
			((BaseActivity)mContext).handles.add(handle);
        if(mContext instanceof BaseFragmentActivity)
			((BaseFragmentActivity)mContext).handles.add(handle);		
	}
}
