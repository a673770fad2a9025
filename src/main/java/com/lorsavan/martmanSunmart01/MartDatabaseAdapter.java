/*
 * Wraps the SQLite database "mart" at schema version 2. The nested helper creates the message and
 * beacon tables on first open, and drops and recreates them when the version rises. The adapter
 * exposes insert, query and a read-flag update over the connection it opens. open() must run
 * before any other method, because mDb and mDbHelper are set only there; close() releases both.
 */
package com.lorsavan.martmanSunmart01;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MartDatabaseAdapter {

	/**
	 * These values repeat MsgT column names as literals, so they must change along with them.
	 */
	public static final String KEY_SEQUENCE = "r_datetime";
	public static final String KEY_TITLE = "msg_title";
	/**
	 * Matches BaseColumns._ID, the primary key of both tables, and is used in the msgUpdate where
	 * clause.
	 */
	public static final String KEY_ROWID = "_id";
	
	private final String DEBUG_TAG = null;

	private static final String TAG = "MartDBAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "mart";
	/**
	 * Same text as MsgT.MSG_TABLE_NAME; msgUpdate writes only to this table.
	 */
	private static final String DATABASE_TABLE = "table_Msg";
	/**
	 * Raising this number makes onUpgrade run on the next open, which discards every stored
	 * message and beacon row.
	 */
	private static final int DATABASE_VERSION = 2;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column except _id has a default, so an insert that supplies only some values
			// still gives a full row. msg_read starts at 0, which Messge shows as an unread
			// message.
			db.execSQL("CREATE TABLE "
							+ MartDatabase.MsgT.MSG_TABLE_NAME
							+ " (" 	+ MartDatabase.MsgT._ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT "
		                    + ","+ MartDatabase.MsgT.R_DATETIME + " DATE DEFAULT '0'"
								    + "," + MartDatabase.MsgT.MSG_TITLE + " TEXT DEFAULT 'test'"
								    + "," + MartDatabase.MsgT.MSG_MSG + " TEXT DEFAULT 'test_msg'"
								    + "," + MartDatabase.MsgT.MSG_PERIOD1+ " TEXT DEFAULT ''"
								    + "," + MartDatabase.MsgT.MSG_PERIOD2+ " TEXT DEFAULT ''"
								    + "," + MartDatabase.MsgT.MSG_IMAGE + " TEXT DEFAULT 'noimg'"
								    + "," + MartDatabase.MsgT.MSG_IMAGE_S + " TEXT DEFAULT 'noimg'"								    
									+ "," + MartDatabase.MsgT.MSG_SALEID + " TEXT DEFAULT '2'"	
									+ "," + MartDatabase.MsgT.MSG_TYPE+ " TEXT DEFAULT 'img_txt'"		
									+ "," + MartDatabase.MsgT.MSG_READ+ " INTEGER DEFAULT '0'"				    								    
					        + " );"							
									);
			// The beacon table is created in the same onCreate, so both tables always exist
			// together on a new install.
			db.execSQL("CREATE TABLE "
							+ MartDatabase.BeaconT.BC_TABLE_NAME
							+ " (" 	+ MartDatabase.BeaconT._ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT "
		                    + ","+ MartDatabase.BeaconT.W_DATETIME + " TEXT DEFAULT ''"
								    + "," + MartDatabase.BeaconT.BC_IDX + " INTEGER DEFAULT '0'"
									+ "," + MartDatabase.BeaconT.BC_CNT + " INTEGER DEFAULT '0'"
									+ "," + MartDatabase.BeaconT.BC_RCY+ " INTEGER DEFAULT '0'"
					        + " );"	
									);
									

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Also removes a table named tasks if one is present, before the current tables are
			// dropped.
			db.execSQL("DROP TABLE IF EXISTS tasks");
			db.execSQL("DROP TABLE IF EXISTS " + MartDatabase.MsgT.MSG_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + MartDatabase.BeaconT.BC_TABLE_NAME);
			// Rebuilds both tables empty with the current schema.
			onCreate(db);
		}
	}

	public MartDatabaseAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public MartDatabaseAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// If the writable open throws, the helper falls back to a connection that may be
		// read-only, and writes through it would then fail.
		try {
			mDb = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			mDb = mDbHelper.getReadableDatabase();
		}
		return this;
	}

	public void close() {
		// The helper is closed first; closing mDb afterwards covers the connection it handed out.
		mDbHelper.close();
		mDb.close();
	}

	public long insertMsg(String tableName, ContentValues initialValues) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the caller
		// chooses the table by name.
		return mDb.insert(tableName, null, initialValues);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// Passes the arguments straight through to SQLiteDatabase.query. The caller owns the
		// returned cursor and must close it.
		return mDb.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}
	//  특정 메시지 읽음으로 처리.
	public boolean msgUpdate(long rowid, int vread ) {
		ContentValues args = new ContentValues();
		args.put("msg_read", vread);
		// rowid is a long, so concatenating it yields a plain numeric condition such as _id=5. The
		// result is false when no row has that _id.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowid, null) > 0;
	}
	
	public SQLiteDatabase getDatabase() {
		return mDb;
	}

	
}
