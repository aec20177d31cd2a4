// Stand-in for XXPermissions' Permission (com.hjq.permissions): the Manifest permission names the app asks for.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {

	public static final String CAMERA = Manifest.permission.CAMERA;
	public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
	public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public static final class Group {
		/** 读写本机存储 */
		public static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
	}
}
