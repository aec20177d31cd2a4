/*
 * Background task that downsamples each given image and re-encodes it as JPEG in the cached-image
 * directory. The resulting paths reach the listener on the UI thread, in input order. A slot keeps
 * its original path when decoding or writing fails, so the output always has one entry per input.
 */
package com.renrenor.homework.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.renrenor.homework.activity.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 后台压缩要上传的图片：按 scale 倍缩小、JPEG 质量 80，存到缓存图片目录，
 * 压缩后的路径按原顺序交给 listener。读不出的（如网络图片地址）原样返回。
 */
public class BitmapCompressTask extends AsyncTask<String, Void, String[]> {
	private static final int QUALITY = 80;

	public interface ImgAsyncTaskListener {
		void onBack(String[] imagePaths);
	}

	private ImgAsyncTaskListener listener;
	/**
	 * Used as inSampleSize: 2 decodes at half width and half height, about a quarter of the
	 * pixels.
	 */
	private int scale;

	public BitmapCompressTask(ImgAsyncTaskListener listener, int scale) {
		this.listener = listener;
		this.scale = scale;
	}

	@Override
	protected String[] doInBackground(String... paths) {
		String[] result = new String[paths.length];
		// One timestamp per batch plus the index keeps names distinct within a run, such as
		// <time>_0.jpg and <time>_1.jpg.
		long time = System.currentTimeMillis();
		for (int i = 0; i < paths.length; i++) {
			result[i] = compress(paths[i], new File(MyApplication.cache_fileimg, time + "_" + i + ".jpg"));
		}
		return result;
	}

	private String compress(String path, File out) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		// A null decode covers unreadable files and non-local paths; the input is returned so the
		// caller still gets an entry for it.
		if (bitmap == null) {
			return path;
		}
		out.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
			return out.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return path;
		} finally {
			// Recycled in finally, so the bitmap is freed both after success and after a write
			// error.
			bitmap.recycle();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(String[] paths) {
		listener.onBack(paths);
	}
}
