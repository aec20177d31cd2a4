/*
 * Grid adapter that shows the thumbnails of one homework entry and opens a full-screen pager when
 * a cell is tapped. Cells come from the base-class list (mList), which may be a shortened prefix
 * of the full list. The constructor's `urls` list is the one sent to the pager. Each cell is sized
 * to about a quarter of the usable screen width.
 */
package com.renrenor.homework.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrenor.homework.R;
import com.renrenor.homework.activity.ProImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 作业展示的图片列表Adapter
 */
public class HomeWorkImgAdapter extends BaseListAdapter<String> {
    boolean isfeed;
    private ArrayList<String> urls;

    /**
     * `urls` is the complete image list handed to the pager. The displayed cells come from
     * whatever is later passed to `setList`.
     */
    public HomeWorkImgAdapter(Activity context, boolean isfeed, ArrayList<String> urls) {
        super(context);
        this.isfeed = isfeed;
        this.urls = urls;

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_home_picture, null);
        }
        ImageView iv = (ImageView) v.findViewById(R.id.item_home_gride_Iv);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Four cells fit across the width left after three gaps and the two side margins. For
        // example, width 1080, spacing 10px and margin 20px give (1080 − 30 − 40) / 4 = 252 under
        // integer division.
        params.height = (mContext.getWindowManager().getDefaultDisplay().getWidth() - (int) (mContext.getResources().getDimension(R.dimen.img_horizontalSpacing) * 3) -
                (int) (mContext.getResources().getDimension(R.dimen.item_left_right) * 2)) / 4;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        iv.setLayoutParams(params);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, ProImagePagerActivity.class);
                // The pager gets the full list, while `position` indexes the shown prefix. Because
                // of this, a tap on cell 2 opens image 2, and the user can still swipe to images
                // that were not shown.
                intent.putExtra("imagelist", urls);
                intent.putExtra("currentNum", position);
                intent.putExtra("code", "isshow");
                mContext.startActivity(intent);
            }
        });

        ImageLoader.getInstance().displayImage(mList.get(position), iv, getOptions(R.drawable.cach_four), null);
        return v;
    }

}
