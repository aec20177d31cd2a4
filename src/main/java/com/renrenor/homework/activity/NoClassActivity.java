/*
 * Presents two buttons that each open LoginActivity with UrlTool.LOGINURL, differing only in the
 * "name" extra, and then finish this screen.
 */
package com.renrenor.homework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrenor.homework.R;
import com.renrenor.homework.tools.UrlTool;

/**
 * 学生退出没有班级页面
 */
public class NoClassActivity extends RootActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.layout_tuichu);
		findViewById(R.id.tuichu_goBt).setOnClickListener(this);
		findViewById(R.id.tuichu_tologin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Built before the switch, so it is created even for clicks that reach default.
		Intent intent = new Intent(this, LoginActivity.class);
		switch (id) {
		case R.id.tuichu_goBt:// 绑定新班级
			intent.putExtra("url", UrlTool.LOGINURL);
			intent.putExtra("name", "帮帮会");
			startActivity(intent);
			finish();
			break;
		case R.id.tuichu_tologin:// 切换登陆
			intent.putExtra("url", UrlTool.LOGINURL);
			intent.putExtra("name", "登录");
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

	}

}
