/*
 * Stand-in for the pull-to-refresh widget com.baoyz.widget.PullRefreshLayout: a FrameLayout around one
 * scrolling view. Dragging down past 64dp while that view is at its top calls onRefresh once on release
 * and shows a small spinner until setRefreshing(false).
 */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullRefreshLayout extends FrameLayout {

	/** The only style here. */
	public static final int STYLE_MATERIAL = 0;

	private final int threshold;
	private final int touchSlop;
	private OnRefreshListener listener;
	private ProgressBar spinner;
	private boolean refreshing;
	private boolean dragging;
	private float startY;

	public PullRefreshLayout(Context context) {
		this(context, null);
	}

	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (64 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** There is one look only, so the style is not kept. */
	public void setRefreshStyle(int style) {
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if (refreshing && spinner == null) {
			spinner = new ProgressBar(getContext());
			spinner.setIndeterminate(true);
			addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
		if (spinner != null) {
			spinner.setVisibility(refreshing ? VISIBLE : GONE);
			spinner.bringToFront();
		}
	}

	/** The wrapped view: the first child that is not the spinner. */
	private View target() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != spinner) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private boolean canStartPull() {
		View target = target();
		return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!canStartPull()) {
				// Measure the pull from where the child reached its top.
				startY = ev.getY();
			} else if (ev.getY() - startY > touchSlop) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float pulled = ev.getY() - startY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			return canStartPull();
		case MotionEvent.ACTION_MOVE:
			if (!dragging && canStartPull() && pulled > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				target().setTranslationY(Math.max(0, pulled / 2));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean release = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP && pulled > threshold;
			if (dragging) {
				target().setTranslationY(0);
			}
			dragging = false;
			if (release && !refreshing) {
				setRefreshing(true);
				if (listener != null) {
					listener.onRefresh();
				}
			}
			return true;
		default:
			return true;
		}
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
