/*
 * Stores the logged-in user's data in a private "login" preference file: credentials, the raw
 * login response JSON, contact fields, and the chosen class and child. Username and password are
 * also copied into a second file named by PREFER_NAME. The class, subject, child and profile
 * getters parse the stored JSON again through JsonUtil on every call, and return null until
 * setLoginInfo has saved a body or after clear removes it. getLoginInfo overlays the separately
 * saved contact keys, so values from setSelfInfo and setSelfIcon win over the login response.
 * getInstance must run first, and the first Context it receives is kept for the life of the
 * process.
 */
package com.renrenor.homework.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.renrenor.homework.bean.ChildInfo;
import com.renrenor.homework.bean.IdNameBody;
import com.renrenor.homework.bean.JessonResultBean;
import com.renrenor.homework.bean.LoginBody;
import com.renrenor.homework.bean.LoginInfo;

import java.util.ArrayList;

/**
 * 这里存一些轻量级的数据，例如用户名，密码，班级ID，
 */
public class LoginSp {
	/**
	 * Kept so the getters can open another package's context when the local username is empty.
	 */
	private Context context;
	private SharedPreferences preferences;
	/**
	 * Written only with username and password; clear removes the password from it as well.
	 */
	private SharedPreferences allPreferences;
	private static LoginSp loginSp;
	public static final String PREFERENCE_PACKAGE = "com.renrenor.week.activity";
	public static final String PREFER_NAME = "alllogin";
	/**
	 * Mode used to open PREFER_NAME files; it holds Java's default 0 unless assigned before
	 * getInstance builds the instance.
	 */
	public static int MODE;

	/**
	 * Returns the local "username", or if it is empty, the "username" from PREFER_NAME inside the
	 * PREFERENCE_PACKAGE context. Returns "" when that package is not installed.
	 */
	public String getUserName() {
		String name = preferences.getString("username", "");
		if (TextUtils.isEmpty(name)) {
			Context packageContext = null;
			try {
				packageContext = context.createPackageContext(
						PREFERENCE_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
				String pref_name = PREFER_NAME;

				// This local deliberately shadows the field and points at the other package's
				// file.
				SharedPreferences preferences = packageContext
						.getSharedPreferences(pref_name, MODE);

				String defaultAccount = preferences.getString("username", "");
				return defaultAccount;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return "";
			}
		}
		return name;
	}

	/**
	 * The fallback depends on the local username, not the password: a stored username with no
	 * password returns "", while an empty username reads the password from the other package's
	 * file.
	 */
	public String getPassword() {
		String name = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		if (TextUtils.isEmpty(name)) {
			Context packageContext = null;
			try {
				packageContext = context.createPackageContext(
						PREFERENCE_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
				String pref_name = PREFER_NAME;

				SharedPreferences preferences = packageContext
						.getSharedPreferences(pref_name, MODE);

				String pas = preferences.getString("password", "");
				return pas;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return "";
			}
		}
		return password;
	}

	private LoginSp(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		allPreferences = context.getSharedPreferences(PREFER_NAME, MODE);
	}

	/**
	 * Creates the instance lazily; later calls ignore their context argument.
	 */
	public static LoginSp getInstance(Context context) {
		if (loginSp == null) {
			loginSp = new LoginSp(context);
		}
		return loginSp;
	}

	/**
	 * loginBodyString must parse to a JessonResultBean whose data and LoginInfo are non-null, or a
	 * NullPointerException is thrown. The contact fields are copied into their own keys so that
	 * setSelfInfo can later override them. commit writes synchronously.
	 */
	public void setLoginInfo(String userName, String password,
			String loginBodyString) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("username", userName);
		edit.putString("password", password);
		edit.putString("loginbody", loginBodyString);
		LoginBody loginBody = JsonUtil.parseJson(loginBodyString,
				JessonResultBean.class).getData();

		LoginInfo loginInfo = loginBody.getLoginInfo();
		edit.putString("qq", loginInfo.getQq());
		edit.putString("email", loginInfo.getEmail());
		edit.putString("tel", loginInfo.getTel());
		edit.putString("userIcon", loginInfo.getUserIcon());
		edit.commit();

		// Mirrors the credentials into the shared PREFER_NAME file.
		SharedPreferences.Editor editor = allPreferences.edit();
		editor.putString("username", userName);
		editor.putString("password", password);
		editor.commit();
	}

	public void setClass(int classId, String className, boolean sureTeacher,
			boolean isCreater) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("classId", classId);
		edit.putString("className", className);
		edit.putBoolean("sureTeacher", sureTeacher);
		edit.putBoolean("isCreater", isCreater);
		edit.commit();
	}

	/**
	 * When nothing has been saved, this returns id 0, an empty name and both flags false.
	 */
	public IdNameBody getChildClass() {
		int id = preferences.getInt("classId", 0);
		String name = preferences.getString("className", "");
		boolean isSure = preferences.getBoolean("sureTeacher", false);
		boolean isCreater = preferences.getBoolean("isCreater", false);
		IdNameBody idNameBody = new IdNameBody();
		idNameBody.setId(id);
		idNameBody.setName(name);
		idNameBody.setSureTeacher(isSure);
		idNameBody.setCreater(isCreater);
		return idNameBody;
	}

	public void setChild(String id, String name) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("childUserId", id);
		edit.putString("childUserName", name);
		edit.commit();
	}

	/**
	 * Returns empty id and name strings when setChild was never called.
	 */
	public ChildInfo getChildUser() {
		String id = preferences.getString("childUserId", "");
		String name = preferences.getString("childUserName", "");
		ChildInfo childInfo = new ChildInfo();
		childInfo.setUserId(id);
		childInfo.setStudentName(name);
		return childInfo;
	}

	/**
	 * Both a missing key and an empty string yield null. Changes made to the returned object are
	 * never written back.
	 */
	public LoginBody getLoginBody() {
		String json = preferences.getString("loginbody", null);
		LoginBody loginBody = null;
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		loginBody = JsonUtil.parseJson(json, JessonResultBean.class).getData();
		return loginBody;
	}

	/**
	 * Returns null with no stored body; otherwise returns the list held in the freshly parsed
	 * body.
	 */
	public ArrayList<IdNameBody> getClassInfo() {
		LoginBody loginBody = getLoginBody();
		if (loginBody == null) {
			return null;
		}
		return loginBody.getClassInfo();
	}

	public ArrayList<ChildInfo> getChildsInfo() {
		LoginBody loginBody = getLoginBody();
		if (loginBody == null) {
			return null;
		}
		return loginBody.getChildsInfo();
	}

	public ChildInfo getChildInfo() {
		LoginBody loginBody = getLoginBody();
		if (loginBody == null) {
			return null;
		}
		return loginBody.getChildInfo();
	}

	public void setSelfInfo(String qq, String email, String tel) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("qq", qq);
		edit.putString("email", email);
		edit.putString("tel", tel);
		edit.commit();
	}

	public void setSelfIcon(String url) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("userIcon", url);
		edit.commit();
	}

	/**
	 * Starts from the parsed LoginInfo, then replaces qq, email, tel and icon with the saved keys,
	 * each defaulting to "" when absent.
	 */
	public LoginInfo getLoginInfo() {
		LoginBody loginBody = getLoginBody();
		if (loginBody == null) {
			return null;
		}
		LoginInfo loginInfo = loginBody.getLoginInfo();
		loginInfo.setQq(preferences.getString("qq", ""));
		loginInfo.setEmail(preferences.getString("email", ""));
		loginInfo.setTel(preferences.getString("tel", ""));
		loginInfo.setUserIcon(preferences.getString("userIcon", ""));
		return loginInfo;
	}

	public ArrayList<IdNameBody> getSubjectInfo() {
		LoginBody loginBody = getLoginBody();
		if (loginBody == null) {
			return null;
		}
		return loginBody.getSujectInfo();
	}

	/**
	 * Keeps username, class and child keys, so getUserName still returns the last account while
	 * getLoginBody returns null.
	 */
	public void clear() {
		preferences.edit().remove("loginbody").remove("password").commit();
		allPreferences.edit().remove("password").commit();
	}
}
