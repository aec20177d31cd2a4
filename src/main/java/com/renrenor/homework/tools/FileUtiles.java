/*
 * Copies one file to another in 8 KB chunks, and maps a Uri to a filesystem path by its scheme, by
 * this app's FileProvider authority or by a media-store query.
 */
package com.renrenor.homework.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtiles {

	/** 复制文件；目标已存在且 rewrite 为 false 时不复制 */
	public static boolean copyfile(File from, File to, boolean rewrite) {
		if (!from.exists() || !from.isFile()) {
			return false;
		}
		// An existing target is overwritten only when rewrite is true.
		if (to.exists() && !rewrite) {
			return false;
		}
		if (!to.getParentFile().exists()) {
			to.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			// read returns −1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Each stream is closed on its own, and close() swallows its IOException, so a failure
			// while closing the input still lets the output be closed.
			close(in);
			close(out);
		}
	}

	/** Uri（file://、本应用 FileProvider 或媒体库 content://）对应的文件路径 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ((context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {// 根目录见 xml/provider_paths
			// Example: the path /cache/img/a.jpg has the root cache, 5 letters long, and
			// substring(7) strips /cache/ to leave img/a.jpg under the cache directory. Roots
			// other than files and cache map to external storage.
			String root = uri.getPathSegments().get(0);
			File dir = "files".equals(root) ? context.getFilesDir()
					: "cache".equals(root) ? context.getCacheDir() : Environment.getExternalStorageDirectory();
			return new File(dir, uri.getPath().substring(root.length() + 2)).getPath();
		}
		// Any other Uri is looked up in the media store's data column; a null cursor or an empty
		// result gives null.
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
