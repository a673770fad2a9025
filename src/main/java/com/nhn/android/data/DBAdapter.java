package com.nhn.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * A database whose tables the subclass defines. database is null when opening failed.
 */
public abstract class DBAdapter {

	public interface Table {
		String getCreateIndexSql();

		String getCreateTableSql();

		String tableName();
	}

	protected SQLiteDatabase database;
	private DatabaseHelper helper;

	protected abstract void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

	protected abstract Table[] defineTables();

	/**
	 * Stores data of size bytes under key.
	 */
	public abstract void write(int size, Object data, int key);

	public void open(Context context, String name, int version, boolean external) {
		try {
			helper = new DatabaseHelper(context, name, null, version, external) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					createTables(db);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					onUpgradeTables(db, oldVersion, newVersion);
					// createTables runs again after the subclass migrates, so its CREATE
					// statements must tolerate tables that already exist.
					createTables(db);
				}
			};
			// Opening here runs onCreate or onUpgrade. Any failure there leaves database null and
			// is only logged.
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			Log.e("DBAdapter", "open failed: " + name, e);
			database = null;
		}
	}

	private void createTables(SQLiteDatabase db) {
		for (Table table : defineTables()) {
			db.execSQL(table.getCreateTableSql());
			// The index statement is optional: a table returning null gets no index.
			if (table.getCreateIndexSql() != null) {
				db.execSQL(table.getCreateIndexSql());
			}
		}
	}

	public Cursor query(Table table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		if (database == null) {
			// Callers get null instead of a cursor when the database did not open.
			return null;
		}
		return database.query(table.tableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public void close() {
		if (helper != null) {
			helper.close();
		}
		helper = null;
		database = null;
	}

	/**
	 * Path of the database file, or null when it is not open.
	 */
	public String getName() {
		return database != null ? database.getPath() : null;
	}

	/**
	 * Every write commits as it runs, so nothing is held back here.
	 */
	public void commit() {
	}
}
