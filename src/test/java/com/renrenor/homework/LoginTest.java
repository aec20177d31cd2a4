package com.renrenor.homework;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenor.homework.activity.LoginActivity;
import com.renrenor.homework.activity.MainActivity;
import com.renrenor.homework.activity.NoClassActivity;
import com.renrenor.homework.activity.YiJianActivity;
import com.renrenor.homework.net.MyJsonHttpResponseHandler;
import com.renrenor.homework.tools.BanBenDialog;
import com.renrenor.homework.tools.LoginSp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J3, J4, J5: logging in, an expired session, a teacher without a class. */
public class LoginTest extends AppTest {
	/**
	 * Starts a fresh login screen on every call and returns once the button is tapped, so any
	 * answer from the server may still be on its way.
	 */
	static LoginActivity login(String name, String password) {
		LoginActivity a = start(LoginActivity.class, new Intent());
		((EditText) a.findViewById(R.id.login_name_edit)).setText(name);
		((EditText) a.findViewById(R.id.login_pwd_edit)).setText(password);
		click(a, R.id.login_btn);
		return a;
	}

	/** The message of the BanBenDialog shown last. */
	static String dialog() {
		// Gives null whenever the latest dialog is not a BanBenDialog, so a waitFor on it keeps
		// polling until that dialog appears.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof BanBenDialog ? ((TextView) d.findViewById(R.id.banben_tishi)).getText().toString() : null;
	}

	@Test
	public void j3_logIn() throws Exception {
		LoginActivity a = login("teacher", "123456");
		assertEquals(MainActivity.class.getName(), StartTest.next(a));
		assertEquals("登录成功", toast());
		assertEquals("王老师", LoginSp.getInstance(a).getLoginInfo().getTrueName());
		assertTrue(a.getSharedPreferences("time", 0).getLong("loginTime", 0) > 0);
	}

	@Test
	public void loginChecks() throws Exception {
		login(" ", "123456");
		// A blank name is asserted at once, but the cases below wait, so only the empty-field
		// check is settled before the server answers.
		assertEquals("用户名或密码不能为空", toast());
		login("teacher", "654321");
		waitFor(() -> "密码错误".equals(toast()));
		login("inactive", "123456");
		waitFor(() -> "用户未激活".equals(dialog()));
		LoginActivity a = login("pendingteacher", "123456");
		waitFor(() -> "账户尚未通过审核".equals(dialog()));
		// A login that the review dialog turns away leaves no login body behind.
		assertNull(LoginSp.getInstance(a).getLoginBody());
		// 用户名最多 30 个单位，汉字算 2 个：第 16 个汉字打不进去
		EditText name = (EditText) a.findViewById(R.id.login_name_edit);
		// The field is cleared and focused before typing, so the length limit applies to
		// keystrokes and not to setText.
		name.setText("");
		name.requestFocus();
		for (int i = 0; i < 16; i++)
			name.getText().append('王');
		// At 2 units per Han character, 15 characters fill the 30 units, so the 16th append is
		// dropped.
		assertEquals(15, name.getText().length());
	}

	@Test
	public void j4_expiredSessionGoesToLogin() throws Exception {
		loginAs("teacher");
		// Dropping the server sessions of t1 makes the next call made with the saved session id
		// come back as expired.
		server.accounts.endSessions("t1");
		YiJianActivity a = start(YiJianActivity.class, new Intent());
		((EditText) a.findViewById(R.id.yijian_conedit)).setText("希望增加夜间模式");
		click(a, R.id.title_right_text);
		waitFor(() -> "登录已失效，请重新登录".equals(toast()));
		Intent i = started(a);
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// The login screen opened after an expired session carries isfinish=true.
		assertTrue(i.getBooleanExtra("isfinish", false));
	}

	@Test
	public void j5_teacherWithoutClass() throws Exception {
		LoginActivity a = login("newteacher", "123456");
		assertEquals(NoClassActivity.class.getName(), StartTest.next(a));
		assertNull(LoginSp.getInstance(a).getLoginBody());
		NoClassActivity n = start(NoClassActivity.class, new Intent());
		click(n, R.id.tuichu_tologin);
		assertEquals(LoginActivity.class.getName(), started(n).getComponent().getClassName());
	}

	/** What every screen's calls rest on: MyJsonHttpResponseHandler's branches. */
	@Test
	public void responseBranches() throws Exception {
		final List<String> got = new ArrayList<String>();
		LoginActivity a = start(LoginActivity.class, new Intent());
		MyJsonHttpResponseHandler h = new MyJsonHttpResponseHandler(a) {
			protected void onSuccess(JSONObject response) {
				got.add("ok");
			}

			protected void onFailure(String msg) {
				got.add(msg);
			}

			protected void onRestart() {
			}
		};
		// Seven calls give six entries: one input only raises the "content deleted" toast checked
		// below and never reaches onFailure.
		for (String json : new String[] { "{result:1}", "{code:1}", "{result:0,message:'密码错误'}", "{code:2,message:'x'}", "{}" })
			h.onSuccess(200, null, new JSONObject(json));
		assertEquals("内容已被删除", toast());
		// A null body counts as its own failure case, apart from the empty object.
		h.onSuccess(200, null, (JSONObject) null);
		// A transport failure reports the app's own network message, not the exception text.
		h.onFailure(0, null, "", new java.io.IOException());
		assertEquals("[ok, ok, 密码错误, 数据错误, 空数据, " + a.getString(R.string.toast_net_failtext) + "]", got.toString());
	}
}
