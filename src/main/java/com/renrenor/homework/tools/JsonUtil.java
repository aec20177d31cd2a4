/*
 * Wraps one shared static Gson instance. It parses JSON into a class, returning null on any error,
 * and turns objects into JSON text.
 */
package com.renrenor.homework.tools;

import com.google.gson.Gson;

public class JsonUtil {
	private static final Gson gson = new Gson();

	/** 解析 JSON，格式不对时返回 null */
	public static <T> T parseJson(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 把对象转成 JSON 字符串（结果是 String） */
	@SuppressWarnings("unchecked")
	public static <T> T parseJson(Object obj, Class<?> cls) {
		// toJson returns a String, so T must be String where the result is assigned, or the cast
		// fails there.
		return (T) gson.toJson(obj, cls);
	}
}
