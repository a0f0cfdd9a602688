/*
 * Two triggers call the listener: touches seen in dispatchTouchEvent drive the refresh, and the
 * list's own scroll listener drives load-more, passing each scroll event on to any listener set
 * through setOnScrollListener. A load sets the loading flag, which blocks further onLoadMore calls
 * until stopLoadMore or setPullLoadEnable(false) clears it, so the caller must call stopLoadMore
 * when its page arrives.
 */
package com.eldera.gamebox.view;

// The app's own ListView with a built-in header (pull-to-refresh hint) and a load-more footer.
// The header is always there, so rows supplied by the adapter start at position 1.

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private OnScrollListener userScrollListener;
	private TextView headerHint;
	private TextView footerHint;
	private boolean loadEnabled;
	private boolean loading;
	private boolean refreshEnabled;
	/**
	 * The y where the current pull started; -1 while no pull is tracked.
	 */
	private float downY = -1;
	private int pullDistance;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = context.getResources().getDisplayMetrics().density;
		pullDistance = (int) (60 * d);
		int pad = (int) (12 * d);

		LinearLayout header = new LinearLayout(context);
		headerHint = new TextView(context);
		headerHint.setGravity(Gravity.CENTER);
		headerHint.setPadding(0, pad, 0, pad);
		headerHint.setVisibility(View.GONE);
		header.addView(headerHint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerHint = new TextView(context);
		footerHint.setGravity(Gravity.CENTER);
		footerHint.setPadding(0, pad, 0, pad);
		footerHint.setText("加载更多");
		footerHint.setVisibility(View.GONE);
		footerHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerHint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		// This is registered on super because setOnScrollListener here only stores the caller's
		// listener.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null) {
					userScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer is the last row: it is on screen once the last visible row is the
				// final one, and only rows from the adapter make a load worthwhile.
				int dataRows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
				// Example: a header, 10 rows and a footer give 12 items; with 5 as the first
				// visible and 7 visible, 12 >= 12 starts a load. onScroll fires repeatedly at the
				// end of the list, and the loading flag in startLoadMore turns the repeats into
				// no-ops.
				if (dataRows > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					startLoadMore();
				}
				if (userScrollListener != null) {
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		userScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnabled = enable;
		if (!enable) {
			headerHint.setVisibility(View.GONE);
		}
	}

	/** Shows the footer and lets it load the next page; false hides it and ends any load. */
	public void setPullLoadEnable(boolean enable) {
		loadEnabled = enable;
		if (!enable) {
			loading = false;
			footerHint.setText("加载更多");
		}
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText("加载更多");
	}

	private void startLoadMore() {
		// A load starts only when it is enabled, none is already running and a listener is set.
		if (!loadEnabled || loading || listener == null) {
			return;
		}
		loading = true;
		footerHint.setText("正在加载...");
		listener.onLoadMore();
	}

	/**
	 * True when the first item is shown and not scrolled above the top padding; an empty list
	 * counts as being at the top.
	 */
	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (refreshEnabled) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A pull only counts from a point where the list is at the top.
				downY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A gesture that began lower in the list starts tracking once the list has
				// scrolled back to the top, measured from that point.
				if (downY < 0 && atTop()) {
					downY = ev.getY();
				}
				if (downY >= 0 && ev.getY() > downY) {
					// The second text appears once the finger is pullDistance below the start: at
					// density 2 that is 120 px, so a pull from 100 to 230 shows it.
					headerHint.setText(ev.getY() - downY >= pullDistance ? "松开刷新" : "下拉刷新");
					headerHint.setVisibility(View.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past pullDistance refreshes; a cancelled gesture just hides the
				// hint.
				boolean pulled = downY >= 0 && ev.getY() - downY >= pullDistance
						&& ev.getActionMasked() == MotionEvent.ACTION_UP;
				downY = -1;
				headerHint.setVisibility(View.GONE);
				if (pulled && listener != null) {
					listener.onRefresh();
				}
				break;
			}
		}
		// Events always reach ListView, so the list still scrolls as usual while the hint is
		// shown.
		return super.dispatchTouchEvent(ev);
	}
}
