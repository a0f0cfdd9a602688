package com.jallemex.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jallemex.providers.downloads.DownloadProvider;

import java.io.File;

/**
 * Part of the app's own download manager: the client side. Rows live in
 * DownloadProvider, which also runs the downloads.
 */
public class DownloadManager {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
	public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";

	/**
	 * The provider's SQL uses the literal values 1, 2, 4 and 16. These constants and that SQL must
	 * change together.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	private final ContentResolver mResolver;
	private final String mPackageName;
	private boolean mAccessAllDownloads;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	/** When false (the default), query only returns downloads enqueued by this package. */
	public void setAccessAllDownloads(boolean accessAllDownloads) {
		mAccessAllDownloads = accessAllDownloads;
	}

	/** Adds the download and lets the provider start it; returns its id, or -1 if it was refused. */
	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		values.put(DownloadProvider.COLUMN_URI, request.mUri.toString());
		// The file name doubles as the title.
		values.put(COLUMN_TITLE, request.mFileName);
		values.put(DownloadProvider.COLUMN_DESCRIPTION, request.mDescription);
		values.put(DownloadProvider.COLUMN_DESTINATION,
				new File(request.mDir, request.mFileName).getPath());
		values.put(DownloadProvider.COLUMN_PACKAGE, mPackageName);
		Uri row = mResolver.insert(DownloadProvider.CONTENT_URI, values);
		return row == null ? -1 : ContentUris.parseId(row);
	}

	/**
	 * The cursor lists rows newest first and follows the provider's changes: a ContentObserver on
	 * it fires on every change and requery re-reads the rows.
	 */
	public Cursor query(Query query) {
		// Both conditions are ANDed. The package name is passed as an argument rather than spliced
		// into the SQL.
		String selection = query.mOnlyVisible ? DownloadProvider.COLUMN_VISIBLE + "=1" : null;
		String[] args = null;
		if (!mAccessAllDownloads) {
			String own = DownloadProvider.COLUMN_PACKAGE + "=?";
			selection = selection == null ? own : selection + " AND " + own;
			args = new String[] { mPackageName };
		}
		// The provider stamps last_modified on every status change, so a paused or resumed
		// download moves to the top. _id orders rows with the same stamp.
		return mResolver.query(DownloadProvider.CONTENT_URI, null, selection, args,
				DownloadProvider.COLUMN_LAST_MODIFIED + " DESC, " + COLUMN_ID + " DESC");
	}

	/** Pauses a pending or running download; the worker stops after its current chunk. */
	public void pauseDownload(long id) {
		setStatus(id, STATUS_PAUSED);
	}

	/** Continues a paused or failed download from the bytes it already has. */
	public void resumeDownload(long id) {
		setStatus(id, STATUS_PENDING);
	}

	/** Stops the download and deletes its row and its file. */
	public void remove(long id) {
		mResolver.delete(ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, id), null, null);
	}

	/** Hides the row from every query and deletes its file. */
	public void markRowDeleted(long id) {
		ContentValues values = new ContentValues();
		values.put(DownloadProvider.COLUMN_DELETED, 1);
		// The provider checks only that the deleted key is present, not its value.
		mResolver.update(ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, id), values,
				null, null);
	}

	/**
	 * The provider acts only on STATUS_PAUSED and STATUS_PENDING. Any other status changes
	 * nothing.
	 */
	private void setStatus(long id, int status) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		mResolver.update(ContentUris.withAppendedId(DownloadProvider.CONTENT_URI, id), values,
				null, null);
	}

	public static class Request {
		private final Uri mUri;
		private File mDir;
		private String mFileName;
		private String mDescription;

		public Request(Uri uri) {
			mUri = uri;
		}

		/** The file is saved as dir/fileName; fileName is also the download's title. */
		public Request setDestinationInExternalPublicDir(File dir, String fileName) {
			mDir = dir;
			mFileName = fileName;
			return this;
		}

		public Request setDescription(String description) {
			mDescription = description;
			return this;
		}
	}

	public static class Query {
		private boolean mOnlyVisible;

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			mOnlyVisible = value;
			return this;
		}
	}
}
