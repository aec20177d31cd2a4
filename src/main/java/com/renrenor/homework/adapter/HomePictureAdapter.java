/*
 * Shows up to four photo thumbnails in a grid, where an entry with code 0 is a real picture and
 * any other code acts as an add-picture tile. Tapping a picture opens a viewer on all picture
 * entries, and tapping the add tile asks for camera and storage permissions before opening the
 * photo picker. Cell height is set once per inflated view from the screen width so four cells fit
 * across a row.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ImageShowActivity;
import com.renrenor.homework.activity.PhotoWallActivity;
import com.renrenor.homework.bean.PhotoPic;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HomePictureAdapter extends BaseListAdapter<PhotoPic> {
	/**
	 * Reused on each tap: cleared and refilled with the code-0 entries before being passed to the
	 * viewer.
	 */
	private ArrayList<PhotoPic> list=new ArrayList<PhotoPic>();
	public HomePictureAdapter(Activity activity) {
		super(activity);
	}
	@Override
	public int getCount() {
		if(mList!=null){
			if(mList.size()<=4){
				return mList.size();
			}else {
				return 4;
			}
		}else{
			return 0;
		}
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_picture, null);
			GridViewHolder holder=new GridViewHolder();
			findGridViews(convertView,holder);
			convertView.setTag(holder);
	     }
		GridViewHolder holder = (GridViewHolder) convertView.getTag();	
			// The listener is set on every bind so a recycled cell uses its current position.
			holder.headerV.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(mList.get(position).getCode()==0){
						Intent intent;
						intent = new Intent(mContext, ImageShowActivity.class);
						intent.putExtra("currentNum",position);
						intent.putExtra("code",1);
						// A list of 30 or more entries is treated as a full first page, so the
						// viewer is told to start at page 2 and that more exist.
						if(mList.size()>=30){
							intent.putExtra("pageNum",2);
							intent.putExtra("hasmore",true);
						}else{
							intent.putExtra("pageNum",1);
							intent.putExtra("hasmore",false);
						}
						list.clear();
						for(int i=0;i<mList.size();i++){
							if(mList.get(i).getCode()==0){
								list.add(mList.get(i));
							}
						}
						intent.putExtra("imagelist", list);						
						// Request code 3 lets the calling activity recognise the viewer's result.
						mContext.startActivityForResult(intent, 3);
					}else{
						XXPermissions.with(mContext)
						    .constantRequest()
						    .permission("android.permission.CAMERA","android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE")
						    .request(new OnPermission() {

								@Override
								public void hasPermission(List<String> granted,
										boolean isAll) {
									 // The picker starts with an empty path list and a limit of 8
									 // photos.
									 ArrayList<String> paths=new ArrayList<String>();
									 Intent intent =new Intent(mContext, PhotoWallActivity.class);
								     intent.putExtra("paths", paths);
							         intent.putExtra("type",6 );
							         intent.putExtra("amUserId", 0);
							         intent.putExtra("photoNum", 8);
								     mContext.startActivity(intent);
								}

								@Override
								public void noPermission(
										List<String> denied,
										boolean quick) {
									// On denial a dialog offers to open the app's permission
									// settings or to cancel.
									AlertDialog.Builder builder =new AlertDialog.Builder(mContext);
									builder.setTitle("授权管理");
									builder.setMessage("请先到手机设置中打开“读写本机存储”权限。");
									builder.setPositiveButton("去开启",
							                new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface dialog, int which) {
							                    	XXPermissions.gotoPermissionSettings(mContext);
							                        dialog.dismiss();
							                    }
							                });
							        builder.setNegativeButton("取消",
							                new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface dialog, int which) {
							                    	 dialog.cancel();
							                    }
							                });
							        builder.show();
								}
						    });
					
					}
				}
			});
			// Picture entries load their URL with a placeholder; other entries show the add-image
			// drawable.
			if(mList.get(position).getCode()==0){
				ImageLoader.getInstance().displayImage(mList.get(position).getUrl(), holder.headerV,getOptions(R.drawable.cach_four), null);
			}else{
		        holder.headerV.setImageResource(R.drawable.createjob_addimg_bg);
	}
		return convertView;
	}
	   private void findGridViews(View convertView,GridViewHolder holder){
			holder.headerV = (ImageView) convertView.findViewById(R.id.item_home_gride_Iv);
			// Height is (screen width − 3 spacings − 2 side margins) / 4, e.g. with width 1080,
			// spacing 10 and margin 20: (1080 − 30 − 40) / 4 = 252 px; width fills the cell.
			LinearLayout.LayoutParams  params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (((mContext.getWindowManager().getDefaultDisplay().getWidth())
					- (int)(mContext.getResources().getDimension(R.dimen.img_horizontalSpacing)*3)-(int)(mContext.getResources().getDimension(R.dimen.item_left_right)*2))/4));
			holder.headerV.setLayoutParams(params);
	    }
	private class GridViewHolder {
		ImageView headerV;
	
	}

}
