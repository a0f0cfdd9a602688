/*
 * One shared touch listener that darkens an ImageView with a half-transparent black filter while
 * it is pressed, and clears the filter on release or cancel. Views that are not ImageViews are
 * left untouched.
 */
package com.eldera.gamebox.help;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 单击图片事件
 */
public class ImageTouchListener {

	public static final View.OnTouchListener VIEW_TOUCH_LIGHT = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {// 按下
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					iv.setDrawingCacheEnabled(true);
					iv.setColorFilter(Color.parseColor("#77000000"));
				}
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {// 松开

				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					iv.setColorFilter(Color.parseColor("#00000000"));
				}
			} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

				// A cancelled gesture never sends ACTION_UP, so the filter is cleared here too, or
				// the image would stay dark.
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					iv.setColorFilter(Color.parseColor("#00000000"));
				}
			}

			// The event is not consumed, so the view's click listener still fires.
			return false;
		}
	};
}
