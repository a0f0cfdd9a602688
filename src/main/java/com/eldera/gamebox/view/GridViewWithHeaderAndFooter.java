/*
 * Wraps any adapter set on the grid in HeaderAdapter, which puts header slots ahead of the real
 * items and shifts every later position past them. Each header sits in a FrameLayout that measures
 * itself to the grid's inner width. The other slots in a header's row get invisible fillers
 * measured to that header's height. Adding a header rewraps the same inner adapter so counts and
 * positions match the new layout. Data-change observers are registered directly on the inner
 * adapter.
 */
package com.eldera.gamebox.view;

// The app's own GridView with header views. Each header spans the full width and takes one whole
// row of positions: with 2 columns the first header is at position 0 (position 1 is an empty
// filler), so the adapter's item k is reported at position k + 2.

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GridViewWithHeaderAndFooter extends GridView {

	/**
	 * Header containers in display order: header i fills positions i × columns through i × columns
	 * + columns − 1.
	 */
	private final List<FrameLayout> headers = new ArrayList<FrameLayout>();
	/**
	 * Fillers keyed by grid position and reused across getView calls. They are cleared whenever a
	 * header is added, so they are rebuilt for the new layout.
	 */
	private final SparseArray<View> fillers = new SparseArray<View>();
	/**
	 * The caller's adapter without the wrapper, kept so that addHeaderView can wrap it again.
	 */
	private ListAdapter inner;
	// Set from the XML attribute during GridView's constructor, so it has no initializer here.
	private int requestedColumns;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// Recorded so that columns() can prefer the count that was asked for over the one
		// getNumColumns reports.
		requestedColumns = numColumns;
	}

	/**
	 * A requested AUTO_FIT (−1) or 0 falls back to getNumColumns, and a result of 0 or less
	 * becomes 1. This keeps every division and modulo by columns() safe.
	 */
	private int columns() {
		int n = requestedColumns > 0 ? requestedColumns : getNumColumns();
		return n > 0 ? n : 1;
	}

	public void addHeaderView(View v) {
		FrameLayout container = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// As wide as the whole grid, not just the first column.
				int w = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
						- GridViewWithHeaderAndFooter.this.getPaddingLeft()
						- GridViewWithHeaderAndFooter.this.getPaddingRight();
				// Before the grid has its own measured width, w is not positive and the cell's
				// spec is used unchanged.
				if (w > 0) {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		// MATCH_PARENT lets the header view fill the forced width of its container.
		container.addView(v, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headers.add(container);
		fillers.clear();
		// Setting the adapter again makes the grid count the new header slots. With no adapter
		// yet, the next setAdapter call does the wrapping.
		if (inner != null) {
			setAdapter(inner);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		inner = adapter;
		// A null adapter passes through unwrapped, so headers appear only while an adapter is set.
		super.setAdapter(adapter == null ? null : new HeaderAdapter(adapter));
	}

	private class HeaderAdapter implements ListAdapter {

		private final ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Each header takes one full row. For example, 2 headers in 3 columns take 6 positions, so
		 * the inner item 0 sits at position 6.
		 */
		private int headerSlots() {
			return headers.size() * columns();
		}

		@Override
		public int getCount() {
			return headerSlots() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int slots = headerSlots();
			// Header and filler slots have no item of their own, hence null.
			return position < slots ? null : adapter.getItem(position - slots);
		}

		@Override
		public long getItemId(int position) {
			int slots = headerSlots();
			// Header and filler slots report the id −1.
			return position < slots ? -1 : adapter.getItemId(position - slots);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int slots = headerSlots();
			if (position >= slots) {
				return adapter.getView(position - slots, convertView, parent);
			}
			// The row decides which header this is. For example, position 5 in 3 columns is row 1,
			// column 2, which makes it a filler of the second header.
			final FrameLayout header = headers.get(position / columns());
			if (position % columns() == 0) {
				// Column 0 of a header row returns the header container itself.
				return header;
			}
			View filler = fillers.get(position);
			if (filler == null) {
				// An empty cell as high as its row's header, so the next row starts below it.
				filler = new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
								header.getMeasuredHeight());
					}
				};
				// INVISIBLE still takes its measured space, and that space is what pushes the next
				// row below the header.
				filler.setVisibility(View.INVISIBLE);
				fillers.put(position, filler);
			}
			return filler;
		}

		@Override
		public int getItemViewType(int position) {
			int slots = headerSlots();
			// AbsListView does not recycle views of the header-or-footer type. A header or filler
			// is therefore never passed to the inner adapter as convertView.
			return position < slots ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
					: adapter.getItemViewType(position - slots);
		}

		@Override
		public int getViewTypeCount() {
			// Header slots use that special negative type, so only the inner adapter's types are
			// counted.
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False as soon as any header exists, so the grid asks isEnabled for each position.
			return headers.isEmpty() && adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			int slots = headerSlots();
			// Header and filler slots are never enabled, so they cannot be clicked or selected.
			return position >= slots && adapter.isEnabled(position - slots);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Change notices from the inner adapter reach the grid directly. The grid then reads
			// getCount again, which adds the header slots back in.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
