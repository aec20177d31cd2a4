/*
 * Shows one article passed in the intent as a serialized WenzhangBean under the key bean. The
 * screen has a fixed 文章详情 title and the right action hidden. It displays the author name followed
 * by the 原创 tag, then the title and the body text.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.bean.WenzhangBean;

public class FileWenzhangActivity extends BaseActivity {
	private TextView nameTv,titleTv,contentTv,textView;
	private WenzhangBean wenzhangBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_filewenzhang);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The bean is required, since every text set below reads from it directly.
		wenzhangBean = (WenzhangBean) getIntent().getSerializableExtra("bean");
		textView = (TextView) findViewById(R.id.title_text);
		textView.setText("文章详情");
		findViewById(R.id.title_right_text).setVisibility(View.GONE);
		nameTv = (TextView) findViewById(R.id.filewenzhang_nameTv);
		titleTv = (TextView) findViewById(R.id.filewenzhang_titleTv);
		contentTv = (TextView) findViewById(R.id.filewenzhang_contentTv);
		nameTv.setText(wenzhangBean.getUsername()+"  |  原创");
		titleTv.setText(wenzhangBean.getTitle());
		contentTv.setText(wenzhangBean.getResouse());
	}
}
