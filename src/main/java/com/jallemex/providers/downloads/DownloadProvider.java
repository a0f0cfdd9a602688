package com.jallemex.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.eldera.gamebox.help.Storage;
import com.jallemex.providers.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the app's own download manager: the provider. It keeps the
 * download rows in SQLite and runs each download on a thread of its own (DownloadThread), which
 * writes progress back into the rows. Every change notifies CONTENT_URI, the notification uri of
 * the cursors it returns.
 */
public class DownloadProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.eldera.gamebox.ui.downloads/my_downloads");
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_DESTINATION = "destination";
	public static final String COLUMN_PACKAGE = "package";
	public static final String COLUMN_VISIBLE = "is_visible_in_downloads_ui";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_LAST_MODIFIED = "last_modified_timestamp";
	static final String COLUMN_REASON = "reason";
	static final String COLUMN_LOCAL_URI = "local_uri";
	private static final String TABLE = "downloads";

	private SQLiteOpenHelper mHelper;
	/** The newest worker of each download; a worker removes itself when it ends. */
	private final Map<Long, DownloadThread> mWorkers = new HashMap<Long, DownloadThread>();

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " uri TEXT, title TEXT, description TEXT, destination TEXT, package TEXT,"
						+ " status INTEGER DEFAULT 1, reason INTEGER DEFAULT 0,"
						+ " total_size INTEGER DEFAULT -1, bytes_so_far INTEGER DEFAULT 0,"
						+ " media_type TEXT DEFAULT 'application/vnd.android.package-archive',"
						+ " last_modified_timestamp INTEGER, local_uri TEXT,"
						+ " is_visible_in_downloads_ui INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
			}

			@Override
			public void onOpen(SQLiteDatabase db) {
				// Downloads left pending or running by an earlier process have no worker any
				// more: they show as paused and can be resumed.
				if (!db.isReadOnly()) {
					// Runs once per open of the database, so each new process converts the
					// orphaned rows before the first query.
					db.execSQL("UPDATE " + TABLE + " SET status=4 WHERE status IN (1,2)");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Rows marked deleted are never returned. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The caller's selection is bracketed so that an OR inside it cannot bypass deleted=0.
		String where = COLUMN_DELETED + "=0" + (selection == null ? "" : " AND (" + selection + ")");
		Cursor cursor = mHelper.getWritableDatabase().query(TABLE, projection, where,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Adds a pending row (uri, title, description, destination, package) and starts its worker. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copied, so the caller's values are not changed by the added timestamp.
		values = new ContentValues(values);
		values.put(COLUMN_LAST_MODIFIED, System.currentTimeMillis());
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		if (id == -1) {
			return null;
		}
		notifyChange();
		startWorker(id);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	/**
	 * Takes one download's uri and one of: deleted=1 (hide the row, stop, delete the file),
	 * status=4 (pause a pending or running download) or status=1 (resume a paused or failed one).
	 * Returns the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);
		ContentValues v = new ContentValues();
		if (values.containsKey(COLUMN_DELETED)) {
			// The path is read first, because the file is deleted only after the row is hidden and
			// the worker told to stop.
			String path = destination(id);
			v.put(COLUMN_DELETED, 1);
			// deleted=0 makes a second removal return 0, with no repeat notify.
			if (!write(id, v, COLUMN_DELETED + "=0")) {
				return 0;
			}
			stopWorker(id);
			deleteFile(path);
			return 1;
		}
		Integer status = values.getAsInteger(DownloadManager.COLUMN_STATUS);
		if (status == null) {
			return 0;
		}
		v.put(DownloadManager.COLUMN_STATUS, status);
		if (status == DownloadManager.STATUS_PAUSED) {
			// Only a pending or running download can be paused. Resuming needs paused or failed. A
			// row in any other state is left alone and 0 is returned.
			if (!write(id, v, "status IN (1,2)")) {
				return 0;
			}
			stopWorker(id);
			return 1;
		}
		if (status == DownloadManager.STATUS_PENDING) {
			if (!write(id, v, "status IN (4,16)")) {
				return 0;
			}
			startWorker(id);
			return 1;
		}
		return 0;
	}

	/** Stops the download, deletes its row and its file. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);
		String path = destination(id);
		// Once the row is gone, the stopped worker's last write fails, so the worker deletes the
		// file too, in case it wrote after the deleteFile below.
		stopWorker(id);
		int count = mHelper.getWritableDatabase().delete(TABLE, "_id=?",
				new String[] { String.valueOf(id) });
		deleteFile(path);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private String destination(long id) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { COLUMN_DESTINATION },
				"_id=?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static void deleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

	/**
	 * Updates one row when cond (SQL without values, or null) holds, stamping the time when the
	 * status changes, and notifies. Safe from any thread.
	 */
	boolean write(long id, ContentValues values, String cond) {
		if (values.containsKey(DownloadManager.COLUMN_STATUS)) {
			// Every status change gets a new timestamp, which the clients' newest-first order
			// relies on.
			values.put(COLUMN_LAST_MODIFIED, System.currentTimeMillis());
		}
		int count = mHelper.getWritableDatabase().update(TABLE, values,
				"_id=?" + (cond == null ? "" : " AND " + cond),
				new String[] { String.valueOf(id) });
		if (count > 0) {
			notifyChange();
		}
		return count > 0;
	}

	private void startWorker(long id) {
		synchronized (mWorkers) {
			// The new worker joins the one it replaces, so two workers never write the same file
			// at once. A resume right after a pause waits for the paused worker's last write.
			DownloadThread worker = new DownloadThread(id, mWorkers.get(id));
			mWorkers.put(id, worker);
			worker.start();
		}
	}

	private void stopWorker(long id) {
		synchronized (mWorkers) {
			DownloadThread worker = mWorkers.get(id);
			if (worker != null) {
				// Only a flag: the worker sees it between chunks. A worker that has not started
				// yet sees it before it marks the row running.
				worker.mStopped = true;
			}
		}
	}

	/**
	 * Fetches one download into its file. It first waits for the download's previous worker to end,
	 * then runs only if the row is still pending. It continues from the row's bytes_so_far with an
	 * HTTP Range (from 0 when the server answers 200), and stops between chunks once paused or
	 * removed, leaving bytes_so_far equal to the bytes in the file.
	 */
	private class DownloadThread extends Thread {
		final long mId;
		final Thread mPrevious;
		volatile boolean mStopped;

		DownloadThread(long id, Thread previous) {
			super("download-" + id);
			mId = id;
			mPrevious = previous;
		}

		@Override
		public void run() {
			try {
				if (mPrevious != null) {
					mPrevious.join();
				}
				download();
			} catch (InterruptedException e) {
				// ends without touching the row
			} finally {
				synchronized (mWorkers) {
					// A newer worker may already have replaced this one in the map. Only the
					// worker's own entry is removed.
					if (mWorkers.get(mId) == this) {
						mWorkers.remove(mId);
					}
				}
			}
		}

		private void download() {
			String url;
			File file;
			long bytes;
			Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[] { COLUMN_URI,
					COLUMN_DESTINATION, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR },
					"_id=? AND status=1 AND deleted=0", new String[] { String.valueOf(mId) },
					null, null, null);
			try {
				if (!c.moveToFirst()) {
					return;
				}
				url = c.getString(0);
				file = new File(c.getString(1));
				bytes = c.getLong(2);
			} finally {
				c.close();
			}
			ContentValues v = new ContentValues();
			v.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_RUNNING);
			// status=1 in the condition means a pause or removal since the query wins. The row is
			// then left alone.
			if (mStopped || !write(mId, v, "status=1")) {
				return;
			}
			int code = 0;
			boolean failed = false;
			HttpURLConnection conn = null;
			RandomAccessFile out = null;
			try {
				// Any exception from here on, including a null parent or a bad url, marks the
				// download failed.
				file.getParentFile().mkdirs();
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (bytes > 0) {
					conn.setRequestProperty("Range", "bytes=" + bytes + "-");
				}
				code = conn.getResponseCode();
				out = new RandomAccessFile(file, "rw");
				// 416 after a Range: the file already holds every byte.
				if (code != 416 || bytes == 0) {
					if (code == HttpURLConnection.HTTP_OK) {
						// A 200 ignores the Range, so the file restarts from 0. setLength(0) below
						// truncates it.
						bytes = 0;
					} else if (code != HttpURLConnection.HTTP_PARTIAL) {
						throw new IOException("HTTP " + code);
					}
					long length = conn.getContentLengthLong();
					// With a Range, the content length covers only the remainder. Example: 1000
					// bytes kept plus a length of 500 gives a total of 1500. An unknown length
					// leaves total at -1.
					long total = length < 0 ? -1 : bytes + length;
					out.setLength(bytes);
					out.seek(bytes);
					v = new ContentValues();
					v.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, total);
					v.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
					write(mId, v, null);
					InputStream in = conn.getInputStream();
					byte[] buf = new byte[8192];
					long last = System.nanoTime();
					int n;
					while (!mStopped && (n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						bytes += n;
						// Progress is written at most every 200 ms, not once per 8 KB chunk.
						if (System.nanoTime() - last >= 200000000L) {
							last = System.nanoTime();
							v = new ContentValues();
							v.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
							write(mId, v, null);
						}
					}
					// A stop ends the loop early on purpose. Only an unstopped transfer that falls
					// short of a known total counts as a failure.
					if (!mStopped && total >= 0 && bytes < total) {
						throw new IOException("connection closed early");
					}
				}
			} catch (IOException | RuntimeException e) {
				Log.w("DownloadProvider", "download " + mId + " failed", e);
				failed = true;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					failed = true;
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			v = new ContentValues();
			v.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
			if (mStopped) {
				// Paused: keep the count that matches the file. Removed: the file goes too.
				if (!write(mId, v, COLUMN_DELETED + "=0")) {
					file.delete();
				}
			} else if (failed) {
				v.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
				// code is the HTTP status, or 0 when the failure came before any response.
				v.put(COLUMN_REASON, code);
				// status=2 keeps a pause or removal made meanwhile from being overwritten by
				// failed or successful.
				write(mId, v, "status=2");
			} else {
				v.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL);
				v.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, bytes);
				v.put(COLUMN_LOCAL_URI, Uri.fromFile(file).toString());
				// The installer opens only if this worker's row really became successful.
				if (write(mId, v, "status=2")) {
					install(file);
				}
			}
		}

		/** Opens the installer unless the setting says not to install finished downloads. */
		private void install(File file) {
			Context context = getContext();
			// Installing is on unless the stored setting is exactly "false".
			if ("false".equals(Storage.getString(context, "setting_downloadokinstall"))) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (RuntimeException e) {
				// no installer, or file uris refused: the download itself succeeded
				Log.w("DownloadProvider", "cannot open the installer", e);
			}
		}
	}
}
