package com.renrenor.homework.talkbottom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.renrenor.homework.R;

import java.util.Arrays;

/**
 * 聊天底部栏和它下面的图片面板（拍照、相册）：点图片按钮展开或收起面板
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {

    private View picView;
    private View panel;

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        picView = findViewById(R.id.pic_Bt);
        panel = findViewById(R.id.ll_facechoose);
        ((GridView) panel).setAdapter(new FaceAdapter(getContext(), Arrays.asList(
                new FaceBean(R.drawable.paizhao, "拍照"), new FaceBean(R.drawable.xiangce, "相册"))));
        picView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            picView.setBackgroundResource(R.drawable.chat_pic_button);
        } else {
            panel.setVisibility(View.VISIBLE);
            picView.setBackgroundResource(R.drawable.chat_picno_button);
        }
    }
}
