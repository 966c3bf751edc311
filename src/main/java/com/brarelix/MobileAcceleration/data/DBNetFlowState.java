/*
 * Stores per-app network usage in one SQLite table keyed by uid, through SQLiteOpenHelper.
 * insertOrUpdate and getFlowByUid take a database from the caller and reopen it through
 * getWritableDatabaseTwice when it is closed, while updateItemByUid and clearData open their own
 * and close it afterwards. insertOrUpdate chooses between insert and update for each item by first
 * querying its uid, and conState decides which flow column an update writes. insertOrUpdate,
 * updateItemByUid, getFlowByUid, clearData and getAllData are synchronized on the instance, so
 * calls through one helper run one at a time.
 */
package com.brarelix.MobileAcceleration.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brarelix.MobileAcceleration.tool.Tools;

import java.util.ArrayList;
import java.util.LinkedList;

public class DBNetFlowState extends SQLiteOpenHelper {

	private static final String TABLE_NAME = "dbnetflowtable";
	public static final String UID = "uid";
	private static final String TIME = "time";
	public static final String WIFIFLOW = "wififlow";
	public static final String GPRSFLOW = "gprsflow";
	public static final String SAVEDFLOW = "savedflow";
	private static final String _ID = "_id";
    private static final String tag = DBNetFlowState.class.getSimpleName();
	/**
	 * Raising this version makes onUpgrade drop and recreate the table, so every stored row is
	 * lost on an upgrade.
	 */
	private static final int dbVersion = 6;
	public static final String[] HISTORY_PROJECTION = {_ID,TIME,UID,WIFIFLOW, GPRSFLOW,};

	public DBNetFlowState(Context context) {
		// The second argument is the database file name, here the same string as the table name; a
		// null factory uses the default cursor factory.
		super(context, TABLE_NAME, null, dbVersion);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DBNETFLOW", "create");
		// A failure to create the table is only logged, and onCreate still returns normally.
		if (db != null) {
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TIME + " TEXT, " + UID + " TEXT, " + WIFIFLOW +" INTEGER, "
						+ GPRSFLOW +" INTEGER, "+SAVEDFLOW+" INTEGER);");
			} catch (SQLException e) {
                Log.w(tag, e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is dropped before onCreate runs, so the new schema replaces the old one and
		// existing flow data is discarded rather than migrated.
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
		Log.i("DBNETFLOW", "update");
	}

    public synchronized void insertOrUpdate(ArrayList<NetAppItem> apList, SQLiteDatabase db, int conState) {
    	//检测参数是否有效，如果apList==null,或者conState为0，就无需执行
    	if( apList == null || conState == 0 ){
    		return;
    	}
    	
        long time = System.currentTimeMillis();
        if(db != null){
            for(NetAppItem ap : apList){
                // The helper's shared handle can be closed by updateItemByUid, clearData or
                // getAllData, so the check runs for every item. A reopened handle stays in db for
                // the items that follow.
                if(!db.isOpen()){ 
                    db = this.getWritableDatabaseTwice();
                }
                if (db.isOpen()) {
                	Cursor cursor = db.query(TABLE_NAME, null, UID+"=?", new String[] { ap.uid }, null, null, null);
                	try {
                		// An existing row for the uid is updated; otherwise a new row is inserted.
                		// If the table holds several rows with the same uid, the update changes
                		// all of them.
                		if (cursor.getCount() > 0) {
                			updateItem(ap, db, conState);
                		}else {
                			insertItem(ap, db);
                		}
                		// The cursor is closed here, and again under an isClosed guard in finally,
                		// so it is closed whether or not the update or insert throws.
                		if (!cursor.isClosed()) {
                			cursor.close();
                		}
                	} catch (Exception e) {
                		e.printStackTrace();
                	} finally {
                		if (!cursor.isClosed()) {
                			cursor.close();
                		}
                	}
                }
            }
            Log.v(tag, Tools.string("insert cost time ",System.currentTimeMillis()-time));
        }

    }
    /**
     * 插入一条数据
     * @param ap
     * @param db
     */
    private void insertItem(NetAppItem ap, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(TIME, ap.time);
        values.put(UID, ap.uid);
        values.put(WIFIFLOW, ap.wifiFlow);
        values.put(GPRSFLOW, ap.gprsFlow);
        values.put(SAVEDFLOW, ap.savedFlow);
        try {
        	// SQLite uses the nullColumnHack argument only when values is empty, and here values
        	// always holds five entries.
        	db.insert(TABLE_NAME, "null", values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 更新一条数据
     * @param ap
     * @param db
     */
    private void updateItem(NetAppItem ap, SQLiteDatabase db, int conState) {
        ContentValues values = new ContentValues();
        values.put(TIME, ap.time);
        values.put(UID, ap.uid);
        // 1: wifi, 2: 移动网络
        if (conState == 1) {
        	values.put(WIFIFLOW, ap.wifiFlow);
        }else if (conState == 2) {
        	values.put(GPRSFLOW, ap.gprsFlow);
        }
        // For a conState other than 1 or 2, neither flow column changes, but time and savedflow
        // are still written.
        values.put(SAVEDFLOW, ap.savedFlow);
        try {
        	db.update(TABLE_NAME, values, UID+" = ?", new String[] { ap.uid });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 根据uid更新一条信息
     * @param ap
     * @param values
     */
    public synchronized void updateItemByUid(NetAppItem ap, ContentValues values ) {
    	// If both open attempts fail, db is null. update and close then throw
    	// NullPointerException, both catch blocks swallow it, and the call does nothing.
    	SQLiteDatabase db = this.getWritableDatabaseTwice();
    	try{
			db.update(TABLE_NAME, values, UID+" = ?", new String[] { ap.uid });
		}catch(Exception e){
			e.printStackTrace();
		}
    	try{
    		db.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public synchronized long getFlowByUid(String[] columns, String uid, SQLiteDatabase db) {
    	// Returns the first requested column of the first matching row as a long, or 0 when
    	// nothing matches or any step fails. columns must not be empty.
    	long count = 0;
    	try {
    		// This reopens the handle the same way insertOrUpdate does. A column missing from the
    		// result gives index -1, getLong then throws, and the outer catch leaves 0 as the
    		// return value.
    		if (!db.isOpen()) {
    			db = this.getWritableDatabaseTwice();
    		}
    		if(db.isOpen()){
    			Cursor cursor = db.query(TABLE_NAME, columns, UID+"=?", new String[] { uid }, null, null, null);
    			if (cursor.getCount() > 0) {
    				cursor.moveToFirst();
    				count = cursor.getLong(cursor.getColumnIndex(columns[0]));
    			}
				try {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return count;
    }

    public synchronized void clearData() {
        long time = System.currentTimeMillis();
    	SQLiteDatabase db = this.getWritableDatabaseTwice();
    	if(db != null){
    		try{
    			// A null where clause deletes every row while the table itself stays.
    			db.delete(TABLE_NAME, null, null);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		try{
    			db.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		Log.v(tag, Tools.string("clearData cost time ",System.currentTimeMillis()-time));
    	}
    }

	/**
	 * Returns null, not an empty list, when the database cannot be opened or the table has no
	 * rows.
	 */
	@SuppressWarnings("null")
	public synchronized LinkedList<NetAppItem> getAllData() {
        long time = System.currentTimeMillis();
        LinkedList<NetAppItem> events = null;
    	SQLiteDatabase db = this.getWritableDatabaseTwice();
        if(db != null){
        	Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        	if (cursor != null && cursor.getCount() > 0) {
        		events= new LinkedList<NetAppItem>();
        		if (cursor.moveToFirst()) {
        			do {
        				NetAppItem event = createByCursor(cursor);
        				if (event != null) {
        					// Adding each item at index 0 reverses the cursor's order, so the last
        					// row read comes first.
        					events.add(0, event);
        				}
        			} while (cursor.moveToNext());
        		}
        		try {
        			if (!cursor.isClosed()) {
        				cursor.close();
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally {
        			if (!cursor.isClosed()) {
        				cursor.close();
        			}
        		}
        		Log.v(tag, Tools.string("getAllData cost time ",System.currentTimeMillis()-time));
        	} else {
        		// The database is closed only on this empty-table path; when rows were read, it is
        		// left open.
        		if(cursor!=null)
        			cursor.close();
        		try{
        			db.close();
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        }
        return events;
 	}
	
	/**
	 * Calls getWritableDatabase up to twice, swallowing the exceptions, and returns null when the
	 * second attempt also fails.
	 */
	public SQLiteDatabase getWritableDatabaseTwice(){
        SQLiteDatabase db = null;
	    try{
	    	db = this.getWritableDatabase();
	    }catch(Exception e){
	    	try{
	    		db = this.getWritableDatabase();
	    	}catch(Exception e1){
	    		
	    	}
	    }
	    return db;
	}
	
	/**
	 * Copies time and the three flow columns when the cursor has them. uid is not copied, so items
	 * built here carry no uid from the row.
	 */
	private NetAppItem createByCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		NetAppItem event = new NetAppItem();
		int index = -1;
		index = cursor.getColumnIndex(TIME);
		if (index != -1) {
			event.time = cursor.getString(index);
		}
		index = cursor.getColumnIndex(WIFIFLOW);
		if (index != -1) {
			event.wifiFlow = cursor.getLong(index);
		}
		index = cursor.getColumnIndex(GPRSFLOW);
		if (index != -1) {
			event.gprsFlow = cursor.getLong(index);
		}		
		index = cursor.getColumnIndex(SAVEDFLOW);
		if (index != -1) {
			event.savedFlow = cursor.getLong(index);
		}
		return event;
	}

}
