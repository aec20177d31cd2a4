/*
 * Builds Universal-Image-Loader DisplayImageOptions from one shared base builder, and removes a
 * single URL from the loader's caches. Every variant uses drawableRes as the empty-URI and failure
 * image, caches in memory and on disk, follows EXIF orientation and decodes as RGB_565. They
 * differ only in the loading placeholder and corner rounding.
 */
package com.renrenor.homework.tools;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Universal-Image-Loader 的显示参数和缓存清理
 */
public class BitmapUtil {

	/** 加载中、地址为空、加载失败都显示 drawableRes，内存和磁盘缓存 */
	public static DisplayImageOptions getDisplayImageOptions(int drawableRes) {
		return builder(drawableRes).showImageOnLoading(drawableRes).build();
	}

	/** 加载中不先换成默认图，保留原来显示的图片 */
	public static DisplayImageOptions getDisplayImageOptions2(int drawableRes) {
		return builder(drawableRes).build();
	}

	/** 圆角图片 */
	public static DisplayImageOptions getRoundedDisplayImageOptions(int drawableRes) {
		// 20 is the corner radius in pixels given to RoundedBitmapDisplayer.
		return builder(drawableRes).showImageOnLoading(drawableRes)
				.displayer(new RoundedBitmapDisplayer(20)).build();
	}

	/** 头像换了之后清掉旧头像地址的内存和磁盘缓存 */
	public static void clearHeadCache(String url) {
		ImageLoader loader = ImageLoader.getInstance();
		// Both caches are cleared, so the next load of the same URL fetches again instead of
		// showing the old image.
		MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
	}

	private static DisplayImageOptions.Builder builder(int drawableRes) {
		// RGB_565 uses 2 bytes per pixel with no alpha, half of ARGB_8888.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
	}
}
