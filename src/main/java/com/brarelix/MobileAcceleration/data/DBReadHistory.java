/*
 * Keeps a SQLite table with one row per acceleration: text time plus memory, process count and
 * percent. Rows get increasing AUTOINCREMENT ids. insert, clearData and getAllData are
 * synchronized on the helper, so calls from different threads run one at a time. Each catches and
 * prints its own failures instead of throwing to the caller.
 */
package com.brarelix.MobileAcceleration.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;

/**
 * 加速历史记录，每次加速存一行。The database file is named after its single table.
 */
public class DBReadHistory extends SQLiteOpenHelper {

	private static final String TABLE_NAME = "dbreadhistory";
	private static final String _ID = "_id";
	private static final String TIME = "time";
	private static final String MEMORY = "memory";
	private static final String PROCOUNT = "procount";
	private static final String ACCELERATION = "acceleration";
	private static final String tag = DBReadHistory.class.getSimpleName();
	private static final int dbVersion = 1;

	public DBReadHistory(Context context) {
		// Raising dbVersion makes onUpgrade run, which deletes all stored history.
		super(context, TABLE_NAME, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// IF NOT EXISTS lets onCreate run again after the drop in onUpgrade without failing.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TIME + " TEXT, " + MEMORY + " INTEGER, " + PROCOUNT + " INTEGER, " + ACCELERATION + " INTEGER);");
		} catch (SQLException e) {
			// If creation fails, the error is only logged. Later reads and writes then fail inside
			// their own catch blocks.
			Log.w(tag, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades do not migrate data; the table is dropped and created again empty.
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * 插入一条加速记录。The numbers arrive as text; the INTEGER columns store them as numbers.
	 */
	public synchronized void insert(AcceleratResault result) {
		ContentValues values = new ContentValues();
		values.put(TIME, result.acctime);
		values.put(MEMORY, result.cleanMemory);
		values.put(PROCOUNT, result.proCount);
		values.put(ACCELERATION, result.percent);
		try {
			// The database is opened lazily here. On failure the record is lost and only a stack
			// trace is printed.
			getWritableDatabase().insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearData() {
		try {
			// A null where clause deletes every row. AUTOINCREMENT does not reuse ids, so new rows
			// continue after the old highest id.
			getWritableDatabase().delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Newest first. Returns null when the table is empty or cannot be read.
	 */
	public synchronized LinkedList<AccelerationHistory> getAllData() {
		LinkedList<AccelerationHistory> events = null;
		Cursor cursor = null;
		try {
			// Ids only grow, so ordering by _id descending lists the newest acceleration first.
			cursor = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, _ID + " DESC");
			if (cursor.getCount() > 0) {
				events = new LinkedList<AccelerationHistory>();
				while (cursor.moveToNext()) {
					AccelerationHistory event = new AccelerationHistory();
					// count holds the row's id, not its place in the list. After clearData the ids
					// do not restart at 1.
					event.count = cursor.getInt(cursor.getColumnIndex(_ID));
					event.time = cursor.getString(cursor.getColumnIndex(TIME));
					event.memory = cursor.getInt(cursor.getColumnIndex(MEMORY));
					event.proCount = cursor.getInt(cursor.getColumnIndex(PROCOUNT));
					event.acceleration = cursor.getInt(cursor.getColumnIndex(ACCELERATION));
					events.add(event);
				}
			}
		} catch (Exception e) {
			// An exception part-way returns the rows read so far, or null if it came before the
			// list was created.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				// The cursor is closed on every path, including when the query throws.
				cursor.close();
			}
		}
		return events;
	}
}
