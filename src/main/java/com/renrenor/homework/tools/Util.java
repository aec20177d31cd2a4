/*
 * Small shared helpers: trimming over-long EditText input, restoring the current user type from
 * the saved login info into MyApplication, checking connectivity, and hashing with MD5. convert
 * formats bytes as hex, so convert(md5Byte(s), 0, 16) gives a 32-character digest string.
 */
package com.renrenor.homework.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.renrenor.homework.activity.MyApplication;
import com.renrenor.homework.bean.LoginInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	/** 输入超过 max 个字时截掉多出的部分并提示 */
	public static void checkMax(Context context, Editable s, EditText editText, int max, TextWatcher watcher) {
		// The watcher is removed before the delete so trimming does not re-enter its callbacks,
		// then re-added. For example, with max 10 and 13 characters, characters 10 to 12 are
		// deleted.
		if (s.length() > max) {
			editText.removeTextChangedListener(watcher);
			s.delete(max, s.length());
			editText.addTextChangedListener(watcher);
			ToastUtil.show(context, "最多只能输入" + max + "个字");
		}
	}

	/** 按保存的登录信息恢复当前用户类型（1 学生，3 家长，其余老师） */
	public static void getUserTypeistrue(Context context) {
		// When no login info is saved, nothing changes and currentUserType keeps its previous
		// value.
		LoginInfo info = LoginSp.getInstance(context).getLoginInfo();
		if (info == null) {
			return;
		}
		switch (info.getUserType()) {
		case 1:
			MyApplication.currentUserType = "student";
			break;
		case 3:
			MyApplication.currentUserType = "parents";
			break;
		// Every type other than 1 and 3, such as 0 or 2, maps to teacher.
		default:
			MyApplication.currentUserType = "teacher";
			break;
		}
	}

	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network means there is no connection at all.
		return info != null && info.isConnected();
	}

	public static byte[] md5Byte(String s) {
		try {
			// The string is hashed as UTF-8 bytes, giving a 16-byte digest.
			return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** 字节转十六进制字符串 */
	public static String convert(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		// The loop also stops at data.length, so an over-long len is clipped instead of throwing.
		// Masking with 0xff keeps each byte at exactly two digits, e.g. {0x0a, (byte) 0xff} gives
		// "0aff".
		for (int i = offset; i < offset + len && i < data.length; i++) {
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}
}
