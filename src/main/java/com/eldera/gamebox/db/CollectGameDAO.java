/*
 * Converts CollectGameModel objects to and from rows of the collect table through DBService. Each
 * method opens a new DBService on the stored context. deconstruct turns a model into ContentValues
 * for inserts and updates, and setModel rebuilds a model from the cursor's current row for the
 * finders. Lookups, deletes and updates match on the id column, which has no key constraint in the
 * table, so several rows can share an id.
 */
package com.eldera.gamebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.eldera.gamebox.model.CollectGameModel;

import java.util.ArrayList;

public class CollectGameDAO {
	/**
	 * All nine collect columns; setModel reads them by name, so their order here does not matter.
	 */
	String[] columns = { "id", "name", "version", "type", "size",
			"downloadNum", "content", "image", "score" };
	Context context = null;

	public CollectGameDAO(Context context) {
		this.context = context;
	}

	public ContentValues deconstruct(CollectGameModel model) {
		ContentValues cv = new ContentValues();
		cv.put("id", model.getId());
		cv.put("name", model.getName());
		cv.put("version", model.getVersion());
		cv.put("type", model.getType());
		cv.put("size", model.getSize());
		cv.put("downloadNum", model.getDownloadNum());
		cv.put("content", model.getContent());
		cv.put("image", model.getImage());
		cv.put("score", model.getScore());
		return cv;
	}

	public boolean addModel(CollectGameModel model) {
		DBService db = new DBService(context);
		ContentValues cv = deconstruct(model);
		// True only when DBService.insert reports a row id above zero.
		return db.insert(DBService.COLLECT, null, cv);
	}

	public CollectGameModel findById(String id) {
		CollectGameModel model = null;
		DBService db = new DBService(context);
		String selection = "id=?";
		String[] selectionArgs = new String[] { id };
		Cursor cursor = db.query(DBService.COLLECT, columns, selection,
				selectionArgs, null, null, null);
		// If several rows share the id, each one overwrites model and the last row read is
		// returned; with no match the result stays null.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				model = setModel(cursor);
				cursor.moveToNext();
			}
		}
		cursor.close();
		// Closes the database that DBService.query opened and left open for the cursor.
		db.close();
		return model;
	}

	public ArrayList<CollectGameModel> findByAll() {
		ArrayList<CollectGameModel> models = new ArrayList<CollectGameModel>();
		DBService db = new DBService(context);
		// An empty selection adds no WHERE clause, so every row in collect is returned.
		Cursor cursor = db.query(DBService.COLLECT, columns, "", null, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CollectGameModel model = setModel(cursor);
				models.add(model);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return models;
	}

	/**
	 * Every column is read back as a String, looked up by name on the cursor's current row.
	 */
	CollectGameModel setModel(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String version = cursor.getString(cursor.getColumnIndex("version"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		String size = cursor.getString(cursor.getColumnIndex("size"));
		String downloadNum = cursor.getString(cursor
				.getColumnIndex("downloadNum"));
		String content = cursor.getString(cursor.getColumnIndex("content"));
		String image = cursor.getString(cursor.getColumnIndex("image"));
		String score = cursor.getString(cursor.getColumnIndex("score"));
		CollectGameModel model = new CollectGameModel(id, name, version, type,
				size, downloadNum, content, image, score);
		return model;
	}

	public boolean deleteModelToId(String id) {
		DBService db = new DBService(context);
		String whereClause = "id=?";
		String[] whereArgs = new String[] { id };
		// Deletes every row with this id and returns true if at least one was removed.
		return db.delete(DBService.COLLECT, whereClause, whereArgs);
	}

	public boolean deleteModel() {
		DBService db = new DBService(context);
		// A null clause deletes all rows, so the result is false only when the table was already
		// empty.
		String whereClause = null;
		String[] whereArgs = null;
		return db.delete(DBService.COLLECT, whereClause, whereArgs);
	}

	/**
	 * All fields, id included, are rewritten for rows whose id equals model.getId(); the result
	 * is false if no row matched.
	 */
	public boolean updateModel(CollectGameModel model) {
		DBService db = new DBService(context);
		ContentValues cv = deconstruct(model);
		String whereClause = "id=?";
		String[] whereArgs = new String[] { model.getId() };
		return db.update(DBService.COLLECT, cv, whereClause, whereArgs);
	}
}
