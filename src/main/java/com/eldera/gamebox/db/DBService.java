/*
 * Opens the app's local SQLite database through SQLiteOpenHelper and creates its three tables on
 * first use. insert, update and delete each open a writable database, run the operation, close the
 * database and turn the result into a boolean. query instead returns a live cursor and leaves its
 * database open, so callers must close the cursor and then the helper.
 */
package com.eldera.gamebox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBService extends SQLiteOpenHelper  {

	public static final String DB_NAME = "gamebox1.0";// 数据库
	private static final int DATABASE_VERSION = 1;// 数据库版本
	public static final String DOWNLOAD2 = "download2";// 表名
	public static final String DOWNLOAD = "download";// 表名
	public static final String COLLECT = "collect";// 表名

	public DBService(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * download2 has no primary key, so the same id or title can appear in more than one row.
	 */
	String sql1 = "create table "
			+ DOWNLOAD2
			+ "(id varchar(20) NOT NULL,title varchar(100) NOT NULL, state varchar(20),url varchar(100),icon varchar(100))";

	/**
	 * Only this table declares id as a primary key.
	 */
	String sql2 = "create table "
			+ DOWNLOAD
			+ " (id varchar(20) NOT NULL PRIMARY KEY,title varchar(50) NOT NULL,content varchar(200) NOT NULL,classid varchar(20) NOT NULL,hits varchar(20) NOT NULL,goods varchar(20) NOT NULL,bads varchar(20) NOT NULL,username varchar(50) NOT NULL,userpic varchar(100) NOT NULL,diggstatus varchar(20) NOT NULL)";

	/**
	 * Like download2, collect puts no key on id.
	 */
	String sql3 = "create table "
			+ COLLECT
			+ "(id varchar(20) NOT NULL,name varchar(100) NOT NULL, version varchar(20),type varchar(20),size varchar(20),downloadNum varchar(20),content varchar(500),image varchar(20),score varchar(20))";

	/**
	 * The framework runs this only when the database file does not yet exist, creating all three
	 * tables in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql1);
		db.execSQL(sql2);
		db.execSQL(sql3);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public boolean insert(String table, String nullColumnHack,
			ContentValues values) {
		long result = -1;
		SQLiteDatabase db = getWritableDatabase();
		result = db.insert(table, nullColumnHack, values);
		db.close();
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; row ids start at 1, so
		// any value above zero means the row was stored.
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		// The database stays open because the returned cursor reads from it.
		SQLiteDatabase db = getReadableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);

	}

	public boolean update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		int result = -1;
		SQLiteDatabase db = getWritableDatabase();
		result = db.update(table, values, whereClause, whereArgs);
		db.close();
		// update returns the number of rows changed, so a clause that matches nothing yields
		// false.
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean delete(String table, String whereClause, String[] whereArgs) {
		int result = -1;
		SQLiteDatabase db = getWritableDatabase();
		result = db.delete(table, whereClause, whereArgs);
		db.close();
		// delete returns the count of rows removed, and with a null clause that is every row in
		// the table.
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

}
