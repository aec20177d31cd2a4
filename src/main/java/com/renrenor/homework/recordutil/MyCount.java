/*
 * A countdown that shows the whole seconds left in the given TextView on each tick. It makes the
 * view visible when built, then shows 0 and hides it at the end.
 */
package com.renrenor.homework.recordutil;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

public class MyCount extends CountDownTimer {
        private TextView timeTextView;

        public MyCount(long millisInFuture, long countDownInterval,TextView t) {
                super(millisInFuture, countDownInterval);
                timeTextView=t;
                timeTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {//参数millisUntilFinished表示还剩多少时间
                // Integer division, so 4999 ms remaining shows 4.
                timeTextView.setText(millisUntilFinished/1000+"");

        }

        @Override
        public void onFinish() {
                //倒计时完毕，显示0并隐藏
               timeTextView.setText("0");
                timeTextView.setVisibility(View.GONE);

        }
}
