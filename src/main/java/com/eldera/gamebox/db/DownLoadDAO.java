/*
 * Converts DownLoad records to and from rows of the download2 table, following the same pattern as
 * the collect DAO. Each call opens a new DBService, and each finder closes its cursor and then the
 * helper before returning. Records can be looked up by title, url or state, removed by title or
 * url, and updated by matching on title. The single-record finders return the last matching row,
 * or null when none matches.
 */
package com.eldera.gamebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.eldera.gamebox.model.DownLoad;

import java.util.ArrayList;

public class DownLoadDAO {
	/**
	 * The five download2 columns, read by name in setModel.
	 */
	String[] columns = { "id", "title", "state", "url", "icon" };
	Context context = null;

	public DownLoadDAO(Context context) {
		this.context = context;
	}

	public ContentValues deconstruct(DownLoad model) {
		ContentValues cv = new ContentValues();
		cv.put("id", model.getTitle());
		cv.put("title", model.getTitle());
		cv.put("state", model.getState());
		cv.put("url", model.getUrl());
		cv.put("icon", model.getIcon());
		return cv;
	}

	public boolean addModel(DownLoad model) {
		DBService db = new DBService(context);
		ContentValues cv = deconstruct(model);
		// Rows go to download2, not to the download table.
		return db.insert(DBService.DOWNLOAD2, null, cv);
	}

	/**
	 * With several matches the last row read is returned.
	 */
	public DownLoad findByTitle(String title) {
		DownLoad model = null;
		DBService db = new DBService(context);
		String selection = "title=?";
		String[] selectionArgs = new String[] { title };
		Cursor cursor = db.query(DBService.DOWNLOAD2, columns, selection,
				selectionArgs, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				model = setModel(cursor);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return model;
	}

	public DownLoad findByUrl(String url) {
		DownLoad model = null;
		DBService db = new DBService(context);
		String selection = "url=?";
		String[] selectionArgs = new String[] { url };
		Cursor cursor = db.query(DBService.DOWNLOAD2, columns, selection,
				selectionArgs, null, null, null);
		// As with findByTitle, the last row with this url wins, and null is returned when none
		// matches.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				model = setModel(cursor);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return model;
	}

	/**
	 * Collects every row whose state equals the argument exactly, returning an empty list rather
	 * than null when none match.
	 */
	public ArrayList<DownLoad> findBystate(String state) {
		ArrayList<DownLoad> models = new ArrayList<DownLoad>();
		DBService db = new DBService(context);
		String selection = "state=?";
		String[] selectionArgs = new String[] { state };
		Cursor cursor = db.query(DBService.DOWNLOAD2, columns, selection,
				selectionArgs, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownLoad model = setModel(cursor);
				models.add(model);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return models;
	}

	public ArrayList<DownLoad> findByAll() {
		ArrayList<DownLoad> models = new ArrayList<DownLoad>();
		DBService db = new DBService(context);
		// An empty selection means no WHERE clause, so all download2 rows are listed.
		Cursor cursor = db.query(DBService.DOWNLOAD2, columns, "", null, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownLoad model = setModel(cursor);
				models.add(model);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return models;
	}

	/**
	 * Builds a DownLoad from the cursor's current row, reading each column as a String.
	 */
	DownLoad setModel(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String state = cursor.getString(cursor.getColumnIndex("state"));
		String url = cursor.getString(cursor.getColumnIndex("url"));
		String icon = cursor.getString(cursor.getColumnIndex("icon"));
		DownLoad model = new DownLoad(id, title, state, url, icon);
		return model;
	}

	/**
	 * Removes every row with this title and reports true if any was removed.
	 */
	public boolean deleteModelTitle(String title) {
		DBService db = new DBService(context);
		String whereClause = "title=?";
		String[] whereArgs = new String[] { title };
		return db.delete(DBService.DOWNLOAD2, whereClause, whereArgs);
	}

	/**
	 * Same as deleteModelTitle but matched on url.
	 */
	public boolean deleteModelUrl(String url) {
		DBService db = new DBService(context);
		String whereClause = "url=?";
		String[] whereArgs = new String[] { url };
		return db.delete(DBService.DOWNLOAD2, whereClause, whereArgs);
	}

	public boolean deleteModel() {
		DBService db = new DBService(context);
		String whereClause = null;
		String[] whereArgs = null;
		// A null clause clears download2 entirely, and the result is false when it was already
		// empty.
		return db.delete(DBService.DOWNLOAD2, whereClause, whereArgs);
	}

	public boolean updateModel(DownLoad downLoad) {
		DBService db = new DBService(context);
		ContentValues cv = deconstruct(downLoad);
		// Title acts as the key here, so every row with the same title is rewritten with the same
		// values, and the result is false when none matches.
		String whereClause = "title=?";
		String[] whereArgs = new String[] { downLoad.getTitle() };
		return db.update(DBService.DOWNLOAD2, cv, whereClause, whereArgs);
	}
}
