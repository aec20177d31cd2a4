/*
 * Lists articles by author and title and opens one on tap. Articles whose getIsFile is 0 open as a
 * web page built from a base URL, the article id and the saved session id; all others open in the
 * file viewer with the whole bean passed along.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.FileWenzhangActivity;
import com.renrenor.homework.activity.H5DetailActivity;
import com.renrenor.homework.bean.WenzhangBean;
import com.renrenor.homework.tools.LoginSp;
import com.renrenor.homework.tools.UrlTool;

public class HomeWenzhangAdapter extends BaseListAdapter<WenzhangBean>{
	/**
	 * Supplies the session id appended to each article URL at click time.
	 */
	private LoginSp loginSp;
	public HomeWenzhangAdapter(Activity activity) {
		super(activity);
		loginSp=LoginSp.getInstance(activity);
	}
	private class ViewHolder {
		TextView nameTv;
		TextView titleTv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final WenzhangBean bean=mList.get(position);
		if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_wenzhang, null);
				ViewHolder holder = new ViewHolder();
				holder.nameTv= (TextView) convertView.findViewById(R.id.item_homewenzhang_name);
				holder.titleTv = (TextView) convertView.findViewById(R.id.item_homewenzhang_title);
				convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		 holder.nameTv.setText(bean.getUsername());
		 holder.titleTv.setText(bean.getTitle());
	     // The listener is set on every bind so a recycled row opens its current bean.
	     convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(bean.getIsFile()==0){
					Intent intent =new Intent(mContext, H5DetailActivity.class);				      
				     // The session id is read at tap time, so a login made after binding is used;
				     // request code 5 lets the caller handle the result.
				     intent.putExtra("url",UrlTool.getHoneybeeUrl(0, mContext)+"estarfe/js/app/bbh/index.html#/article/"+bean.getId()+"/"+loginSp.getLoginInfo().getJsessionId());
				     intent.putExtra("name","文章详情");
				     mContext.startActivityForResult(intent,5);
				}else{
				    Intent intent=new Intent(mContext, FileWenzhangActivity.class);
				    // The bean travels as an intent extra, so WenzhangBean must be Serializable or
				    // Parcelable.
				    intent.putExtra("bean", bean);
				    mContext.startActivity(intent);
				}
			}
		});		

		return convertView;
	}
	


}
