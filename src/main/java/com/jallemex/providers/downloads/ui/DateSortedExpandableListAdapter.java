package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Part of the app's own download manager: an expandable list adapter over
 * a cursor sorted newest first by a date column (ms). Each group is one day (今天, 昨天 or the
 * date) holding that day's consecutive rows. Subclasses draw the children, moving the shared
 * cursor with moveCursorToChildPosition. It regroups and notifies its observers whenever the
 * cursor's data changes (DownloadAdapter, a CursorAdapter on the same cursor, requeries it when
 * its content changes).
 */
public abstract class DateSortedExpandableListAdapter implements ExpandableListAdapter {
	private final Context mContext;
	private final Cursor mCursor;
	private final int mDateColumn;
	private final int mIdColumn;
	private final DataSetObservable mObservable = new DataSetObservable();
	private final SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyyMMdd");
	/** Per group: its day as yyyyMMdd, and the cursor position of its first row. */
	private final List<Long> mDays = new ArrayList<Long>();
	private final List<Integer> mStarts = new ArrayList<Integer>();

	public DateSortedExpandableListAdapter(Context context, Cursor cursor, int dateColumn) {
		mContext = context;
		mCursor = cursor;
		mDateColumn = dateColumn;
		// _id is required; getColumnIndexOrThrow throws if the cursor lacks it.
		mIdColumn = cursor.getColumnIndexOrThrow("_id");
		cursor.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Regrouping runs before observers are told, so they read the new group positions.
				buildGroups();
				mObservable.notifyChanged();
			}

			@Override
			public void onInvalidated() {
				buildGroups();
				mObservable.notifyInvalidated();
			}
		});
		buildGroups();
	}

	private long day(long time) {
		return Long.parseLong(mDayFormat.format(new Date(time)));
	}

	/**
	 * Rows of the same day must be consecutive, as in the newest-first order. If they are not, one
	 * day forms two groups with the same group id. buildGroups leaves the cursor past the last
	 * row.
	 */
	private void buildGroups() {
		mDays.clear();
		mStarts.clear();
		if (mCursor.isClosed() || !mCursor.moveToFirst()) {
			return;
		}
		do {
			long day = day(mCursor.getLong(mDateColumn));
			// Unboxed comparison of the last group's day with this row's day.
			if (mDays.isEmpty() || mDays.get(mDays.size() - 1) != day) {
				mDays.add(day);
				mStarts.add(mCursor.getPosition());
			}
		} while (mCursor.moveToNext());
	}

	/** Moves the cursor to the row shown at this position; false when there is none. */
	public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
		if (groupPosition < 0 || groupPosition >= mDays.size() || childPosition < 0
				|| childPosition >= getChildrenCount(groupPosition) || mCursor.isClosed()) {
			return false;
		}
		// Group start plus child index is the cursor position, because a group's rows are
		// consecutive.
		return mCursor.moveToPosition(mStarts.get(groupPosition) + childPosition);
	}

	@Override
	public int getGroupCount() {
		return mDays.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The last group runs to the end of the cursor.
		int end = groupPosition + 1 < mStarts.size() ? mStarts.get(groupPosition + 1)
				: mCursor.getCount();
		return end - mStarts.get(groupPosition);
	}

	/** The group's label: 今天, 昨天 or the day as yyyy-MM-dd. */
	@Override
	public Object getGroup(int groupPosition) {
		long day = mDays.get(groupPosition);
		long now = System.currentTimeMillis();
		if (day == day(now)) {
			return "今天";
		}
		// Yesterday is the day of now minus 24 hours.
		if (day == day(now - 24 * 60 * 60 * 1000L)) {
			return "昨天";
		}
		// The yyyyMMdd number splits by arithmetic: /10000 gives the year, /100 % 100 the month, %
		// 100 the day.
		return String.format("%04d-%02d-%02d", day / 10000, day / 100 % 100, day % 100);
	}

	/** The cursor, moved to that child's row, or null. */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The same shared cursor is returned for every child. It is valid only until the next
		// move.
		return moveCursorToChildPosition(groupPosition, childPosition) ? mCursor : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The day number is the group id, so ids stay stable as rows come and go.
		return mDays.get(groupPosition);
	}

	/** The row's _id. */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return moveCursorToChildPosition(groupPosition, childPosition) ? mCursor.getLong(mIdColumn)
				: -1;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// The top bit marks child ids apart from group ids. The low 31 bits of the group id go in
		// bits 32 to 62, and the low 32 bits of the row _id go below them.
		return 0x8000000000000000L | ((groupId & 0x7FFFFFFF) << 32) | (childId & 0xFFFFFFFFL);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return (groupId & 0x7FFFFFFF) << 32;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: (TextView) LayoutInflater.from(mContext).inflate(
						android.R.layout.simple_expandable_list_item_1, parent, false);
		view.setText((String) getGroup(groupPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return mDays.isEmpty();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}
}
