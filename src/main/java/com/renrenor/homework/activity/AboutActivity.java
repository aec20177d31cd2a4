/*
 * Shows a fixed "about" screen. The back arrow simply finishes the activity and the right-hand
 * title text is hidden. The version line joins the app name string, " V" and the version name read
 * through APkUtil.
 */
package com.renrenor.homework.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrenor.homework.R;
import com.renrenor.homework.tools.APkUtil;

/**
 * 关于我们：应用名和版本号
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_text)).setText("关于我们");
		findViewById(R.id.title_right_text).setVisibility(View.GONE);
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " V" + APkUtil.getVerName(this));
	}

}
