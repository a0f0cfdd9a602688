package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Part of the app's own download manager: the root view of one download
 * row (download_list_item3). DownloadAdapter finds and binds its children.
 */
public class DownloadItem extends RelativeLayout {

	/** Passed along by the adapters; the rows have no selection, so nothing is called on it. */
	public interface DownloadSelectListener {
	}

	/**
	 * LayoutInflater builds this row from XML through the two-argument constructor, so this
	 * constructor must stay.
	 */
	public DownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
