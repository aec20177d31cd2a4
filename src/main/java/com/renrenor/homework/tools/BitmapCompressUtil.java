/*
 * Two-stage image shrink: a bounds-only decode picks a power-of-two sample size, and a JPEG
 * re-encode lowers quality in steps until the bytes fit. The result goes to a file in the
 * cached-image folder. getimage names the file by the current time and delegates to
 * getimage2NewPath; failures surface as IOException.
 */
package com.renrenor.homework.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renrenor.homework.activity.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：缩到长边不超过 {@link #MAX_SIDE}，再按 JPEG 质量压到 {@link #MAX_KB}KB 以内，
 * 存到 {@link MyApplication#cache_fileimg}
 */
public class BitmapCompressUtil {
	private static final int MAX_SIDE = 1280;
	private static final int MAX_KB = 200;

	/** 压缩图片，返回新文件路径 */
	public static String getimage(String srcPath) throws IOException {
		// The new file is named <current millis>.jpg.
		return getimage2NewPath(srcPath, System.currentTimeMillis() + ".jpg");
	}

	/** 压缩图片，存为缓存目录下的 newName，返回新文件路径 */
	public static String getimage2NewPath(String srcPath, String newName) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(srcPath, opts);
		int sample = 1;
		// The sample doubles until the longer side fits: for 4000x3000, 4000/2 = 2000 is still
		// over 1280, and 4000/4 = 1000 is not, so the sample is 4 and about 1000x750 is decoded.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null) {
			throw new IOException("无法读取图片 " + srcPath);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality falls by 10 from 90 until the bytes fit in 204800 or quality reaches 10; the
		// quality-10 result is kept even if it is still larger.
		while (baos.size() > MAX_KB * 1024 && quality > 10) {
			baos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		// The bitmap is freed once its bytes are in the buffer; the file is written from that
		// buffer.
		bitmap.recycle();
		File out = new File(MyApplication.cache_fileimg, newName);
		out.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(out);
		try {
			baos.writeTo(fos);
		} finally {
			// The stream is closed even if writing fails, and the exception still reaches the
			// caller.
			fos.close();
		}
		return out.getAbsolutePath();
	}
}
