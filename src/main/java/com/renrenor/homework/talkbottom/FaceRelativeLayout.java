/*
 * Bottom bar that opens and closes a two-cell grid panel (camera, album) from the pic_Bt button.
 * onFinishInflate looks up both child views and fills the grid through FaceAdapter, so those ids
 * must exist among the inflated children. onClick flips the panel's visibility, swaps the button
 * background and, when opening, hides the soft keyboard first.
 */
package com.renrenor.homework.talkbottom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.renrenor.homework.R;

import java.util.Arrays;

/**
 * 讨论区底部：输入栏加图片面板。点 pic_Bt 展开/收起面板 ll_facechoose，面板里是拍照、相册（FaceAdapter）
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {
    private View picView;
    private View faceView;

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        picView = findViewById(R.id.pic_Bt);
        faceView = findViewById(R.id.ll_facechoose);
        ((GridView) faceView).setAdapter(new FaceAdapter(getContext(), Arrays.asList(
                new FaceBean(R.drawable.paizhao, "拍照"), new FaceBean(R.drawable.xiangce, "相册"))));
        picView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (faceView.getVisibility() == View.VISIBLE) {
            faceView.setVisibility(View.GONE);
            picView.setBackgroundResource(R.drawable.chat_pic_button);
        } else {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindowToken(), 0);
            faceView.setVisibility(View.VISIBLE);
            picView.setBackgroundResource(R.drawable.chat_picno_button);
        }
    }
}
