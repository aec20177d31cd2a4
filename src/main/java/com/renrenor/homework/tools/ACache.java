/*
 * File-per-key JSON cache. get builds an instance on the ACache folder inside the app's cache dir
 * and creates the folder. put writes a JSONObject's text as UTF-8 to the key's file, and
 * getAsJSONObject reads it back. Both map the key to the same file through newFile.
 */
package com.renrenor.homework.tools;

import android.content.Context;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 简单的磁盘缓存：每个 key 一个文件，放在应用缓存目录的 ACache 下
 */
public class ACache {

	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	public void put(String key, JSONObject value) {
		try {
			// Any earlier value for the key is overwritten; on an IO error the stack trace is
			// printed and the value is not stored.
			Writer out = new OutputStreamWriter(new FileOutputStream(newFile(key)), "UTF-8");
			out.write(value.toString());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 没有缓存或内容读不出时返回 null */
	public JSONObject getAsJSONObject(String key) {
		File file = newFile(key);
		if (!file.exists()) {
			return null;
		}
		try {
			// The whole file is read into memory at once, sized by its length.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private File newFile(String key) {
		// The file name is the decimal String.hashCode of the key; for example, key "a" becomes
		// file "97", and negative hashes give names like "-5".
		return new File(cacheDir, key.hashCode() + "");
	}
}
