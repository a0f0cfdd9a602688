package com.eldera.gamebox.help;

import android.graphics.Bitmap;

import com.eldera.gamebox.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** Universal Image Loader display options shared by the screens. */
public class Options {

	/** Icons in lists: the launcher icon while loading, for no url and on failure. */
	public static DisplayImageOptions getListOptions() {
		// Each call builds a new options object; all three kinds cache both in memory and on disk.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * Wide covers and banners: no placeholder icon (it would be stretched), the old picture is
	 * cleared before loading, and bitmaps are decoded without alpha to save memory.
	 */
	public static DisplayImageOptions getListOptions2() {
		// resetViewBeforeLoading keeps a recycled view from briefly showing another item's cover.
		// RGB_565 takes two bytes per pixel instead of four.
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/** The full-screen screenshot viewer: no placeholder, EXIF orientation honoured. */
	public static DisplayImageOptions getListOptions3() {
		return new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
	}
}
