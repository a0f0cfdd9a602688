/*
 * Sorts download rows into date groups of an expandable list, and gives the view work for each
 * child row to a DownloadAdapter built on the same cursor. The constructor passes the superclass
 * the index of each row's last-modified timestamp column. This class only moves the shared cursor
 * to the child's row before the delegate reads from it.
 */
package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jallemex.providers.DownloadManager;

/**
 * Displays a list of downloads.
 */
public class DateSortedDownloadAdapter extends
        DateSortedExpandableListAdapter {
    /**
     * The actual adapter for displaying the
     * download items on the preferred view
     */
    private DownloadAdapter mDelegate;

    public DateSortedDownloadAdapter(Context context, Cursor cursor,
            DownloadItem.DownloadSelectListener selectionListener, DownloadManager mDownloadManager) {
        // getColumnIndexOrThrow makes construction fail if the cursor has no
        // last_modified_timestamp column.
        super(context, cursor,
                cursor.getColumnIndexOrThrow("last_modified_timestamp"));
        mDelegate = new DownloadAdapter(context, cursor, selectionListener, mDownloadManager);
    }

   @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
       // Any recycled view that is not a RelativeLayout is replaced by a freshly inflated item.
       if (convertView == null || !(convertView instanceof RelativeLayout)) {
           convertView = mDelegate.newView();
       }
       // If the cursor cannot reach that child's row, the view is returned with whatever it showed
       // last.
       if (moveCursorToChildPosition(groupPosition, childPosition)) {
           mDelegate.bindView(convertView);
       }
        return convertView;
        
    }
   
   
}
