/*
 * Reads a whole asset file into a String decoded as GBK, and returns "" if anything throws.
 */
package com.renrenor.homework.tools;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class StringUtil {
	/**
	 * 读取assets中的json数据文件，出错时返回空字符串
	 */
	public static String getStrForJson(String fileName, Context context) {
		String json = "";
		try {
			InputStream inputStream = context.getResources().getAssets()
					.open(fileName);
			// byte []是作为一个字节数组返回
			byte[] buffer = new byte[inputStream.available()];
			// 读取文件
			inputStream.read(buffer);
			// byte []数组转化成String类型
			// 防止中文乱码 这里编码方式设置为GBK
			json = EncodingUtils.getString(buffer, "gbk");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
