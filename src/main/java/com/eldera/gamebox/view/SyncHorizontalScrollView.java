/*
 * updateArrows runs when the views are handed over, on every scroll and after every layout,
 * because widths are only known once laid out. The arrows become INVISIBLE rather than GONE, so
 * hiding one keeps the strip from shifting.
 */
package com.eldera.gamebox.view;

// The app's own tab strip scroller: shows the left arrow while it can scroll further left and the
// right arrow while it can scroll further right.

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

public class SyncHorizontalScrollView extends HorizontalScrollView {

	private View content;
	private ImageView leftArrow;
	private ImageView rightArrow;

	public SyncHorizontalScrollView(Context context) {
		super(context);
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSomeParam(View content, ImageView leftArrow, ImageView rightArrow,
			Activity activity) {
		this.content = content;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		updateArrows();
	}

	private void updateArrows() {
		// Scroll and layout callbacks can arrive before setSomeParam.
		if (content == null) {
			return;
		}
		int x = getScrollX();
		leftArrow.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		// Example with content 500 wide and an inner width of 300: at x 150 the check is 500 >
		// 450, so the arrow shows; at x 200 it is 500 > 500, which fails, so the arrow hides.
		boolean more = content.getWidth() > x + getWidth() - getPaddingLeft() - getPaddingRight();
		rightArrow.setVisibility(more ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateArrows();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateArrows();
	}
}
