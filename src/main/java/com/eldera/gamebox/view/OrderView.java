package com.eldera.gamebox.view;

// The app's own container for the game page: it watches a ScrollView inside it and reports when a
// given view (the tab bar) scrolls above the ScrollView's top and when it comes back, so a sticky
// copy can be shown over the top.

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class OrderView extends FrameLayout {

	public interface StayViewListener {
		void onStayViewShow();

		void onStayViewGone();
	}

	private View stayView;
	private ScrollView scrollView;
	private StayViewListener listener;
	private boolean shown;

	public OrderView(Context context) {
		super(context);
	}

	public OrderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStayView(View theview, ScrollView scrollView, StayViewListener listener) {
		this.stayView = theview;
		this.scrollView = scrollView;
		this.listener = listener;
		ViewTreeObserver observer = scrollView.getViewTreeObserver();
		observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				check();
			}
		});
		// Layout changes above the view move it without any scrolling, so they are checked too.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				check();
			}
		});
		// The tree's scroll callback comes with drawing; from API 23 the ScrollView also reports
		// its own scrolling directly, the moment it happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
					check();
				}
			});
		}
	}

	/**
	 * Fires the listener only when the view crosses the ScrollView's top.
	 */
	private void check() {
		// The view's top inside the scrolled content: the sum of the tops up to the ScrollView.
		int top = 0;
		View v = stayView;
		// getTop is relative to the direct parent, so summing the tops up to the ScrollView gives
		// the offset inside its scrolled content.
		while (v != null && v != scrollView) {
			top += v.getTop();
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		// stayView is not inside scrollView, so there is no offset to compare.
		if (v == null) {
			return;
		}
		boolean above = scrollView.getScrollY() > top;
		// shown keeps the calls alternating: show, then gone, never the same call twice in a row.
		if (above != shown) {
			shown = above;
			if (above) {
				listener.onStayViewShow();
			} else {
				listener.onStayViewGone();
			}
		}
	}
}
