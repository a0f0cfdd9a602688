package com.jallemex.providers.downloads.ui;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.eldera.gamebox.help.BaseActivity;
import com.eldera.gamebox.ui.R;
import com.jallemex.providers.DownloadManager;

/**
 * Part of the app's own download manager: the downloads screen. Lists every
 * download grouped by day, all groups expanded, and follows the downloads as they change.
 */
public class DownloadList extends BaseActivity {
	private ExpandableListView mListView;
	private DateSortedDownloadAdapter mAdapter;
	private DownloadManager mDownloadManager;
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		// Both fields are set before init(), and initLayout builds the adapter from them.
		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		mDownloadManager.setAccessAllDownloads(true);
		// The activity owns this cursor and closes it in onDestroy.
		mCursor = mDownloadManager.query(new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true));
		init();
	}

	@Override
	public void initLayout() {
		setTopLayout("下载管理");
		mListView = (ExpandableListView) findViewById(R.id.download_list);
		mListView.setEmptyView(findViewById(R.id.empty));
		mAdapter = new DateSortedDownloadAdapter(this, mCursor, null, mDownloadManager);
		// Registered before the list's own observer, so it runs after the list has taken in the
		// new groups (observers are called newest first).
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				expandAll();
			}
		});
		mListView.setAdapter(mAdapter);
		// The observer fires only on later changes, so the groups present at start are expanded
		// here.
		expandAll();
	}

	private void expandAll() {
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			mListView.expandGroup(i);
		}
	}

	@Override
	public void initListener() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			backAnimActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCursor.close();
	}
}
