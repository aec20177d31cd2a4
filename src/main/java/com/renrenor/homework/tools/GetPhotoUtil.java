/*
 * Starts camera, gallery and crop activities for a result. The outcome arrives in the caller's
 * onActivityResult under the given requestCode.
 */
package com.renrenor.homework.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 拍照、相册选图、裁剪
 */
public class GetPhotoUtil {

	/** 拍照，照片写到 uri（FileProvider 给出的文件地址） */
	public static void capture2(Activity activity, Uri uri, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// The grant flags let the camera app write the photo through the given content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/** 从相册选一张图片，结果在 data.getData() */
	public static void pick(Activity activity, int requestCode) {
		// Picking from the external images collection returns the chosen image's content URI.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/** 裁剪成 size x size 的正方形，结果写回 uri */
	public static void startPhotoZoom(Activity activity, Uri uri, int size, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// A 1:1 aspect ratio with equal outputX and outputY gives a square. return-data false
		// makes the cropper write to EXTRA_OUTPUT instead of returning a bitmap, and because input
		// and output share uri, the crop replaces the source.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, requestCode);
	}
}
