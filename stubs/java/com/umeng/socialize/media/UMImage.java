/*
 * Stand-in for the UMeng share SDK's UMImage: the image to attach to a share. Nothing is sent, so it
 * keeps nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public UMImage(Context context, String url) {
	}

	public UMImage(Context context, int resId) {
	}
}
