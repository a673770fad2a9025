/*
 * Opens SQLite databases either at SQLiteOpenHelper's default internal location or at a path under
 * the external storage databases directory, which this class opens and versions itself. The
 * constructor picks the directory from static internal and external paths that are set up lazily.
 * When the external one is chosen, getWritableDatabase and getReadableDatabase bypass the parent
 * and manage a single cached handle, which close releases.
 */
package com.nhn.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.nhn.android.util.Assertion;

import java.io.File;

/**
 * database 관리
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static String internalDbDir = null;
    private static String externalDbDir = null;


    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private final String name;
    private final String databasePath;
    private boolean useDefaultDatabase = true;

    /** 이용 중인 database */
    private SQLiteDatabase database = null;

    /** guards against recursive opening */
    private boolean opening = false;

	public DatabaseHelper(final Context context, final String name, SQLiteDatabase.CursorFactory factory, int version, boolean isExternal) 
	{
		super(context, name, factory, version);
		this.factory = factory;
		this.version = version;
		this.name = name;

		if (name == null) {
			this.databasePath = null;
		} 
		else 
		{
			String dbDir = getDatabaseDir(isExternal); 
			this.databasePath = (dbDir != null) ? dbDir + name : null;
			// The identity comparison works because getDatabaseDir returns the static field
			// itself, so it matches only when the external directory was selected. A null
			// directory leaves databasePath null.
			if (dbDir != null && dbDir == externalDbDir)
			{
				useDefaultDatabase = false; 
			}
		}
	}
	
	public static String getDatabaseDir(boolean isExternal)
	{
		// Both paths are retried while either one is null, for example when external storage was
		// unmounted on an earlier call.
		if (internalDbDir == null || externalDbDir == null)
		{
			initDirs(isExternal);
		}
		return isExternal? externalDbDir:internalDbDir; 
	}
	
	private static void initInternalDir() {
		String appId = HttpHeaders.getAppId();
		File rootDir = Environment.getDataDirectory();
		File dataDir = new File(rootDir, "data/" + appId + "/databases/");
		dataDir.mkdirs();
		internalDbDir = dataDir.exists() ? dataDir.getAbsolutePath() + "/" : null;
	}
	public static void initDirs(boolean isExternal) {
		if(externalDbDir == null) 
			initExternalDir();
		if(internalDbDir == null)
			initInternalDir();
	}

	private static void initExternalDir() {
		if(!StorageUtil.isExternalStorageMounted()) {
			return;
		}
		String appId = HttpHeaders.getAppId();
		File rootDir = Environment.getExternalStorageDirectory();
		File dataDir = new File(rootDir, "Android/data/" + appId + "/databases/");
		// Files from the older data/<appId>/databases folder under the external root are moved
		// only when mkdirs creates the new folder, so the move runs once for each fresh folder.
		if(dataDir.mkdirs()) {
			File preDataDir = new File(rootDir, "data/" + appId + "/databases/");
			if(preDataDir.exists() && preDataDir.isDirectory()) {
				File[] preDbs = preDataDir.listFiles();
				if(!Assertion.checkNotNull(preDbs)) {
					return;
				}
				for(File preDb : preDbs) {
					preDb.renameTo(new File(dataDir, preDb.getName()));
				}
			}
		}
		externalDbDir = dataDir.exists() ? dataDir.getAbsolutePath() + "/" : null;
	}

	public String getDatabasePath() {
		return databasePath;
	}

	/** use default onCreate/onUpgrade (internal storage) */

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (useDefaultDatabase) 
		{
			return super.getWritableDatabase();
		}

		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database; // The database is already opened for business
		}

		// The method is synchronized and therefore reentrant, so an onCreate, onUpgrade or onOpen
		// that calls back here on the same thread reaches this check instead of opening the file a
		// second time.
		if (opening) {
			throw new IllegalStateException(
					"getWritableDatabase called recursively");
		}

		SQLiteDatabase db = null;
		try {
			opening = true;

			db = SQLiteDatabase.openOrCreateDatabase(this.databasePath,
					this.factory);

			int version = db.getVersion();
			// A stored version of 0 means a new file, so onCreate runs; any other mismatch runs
			// onUpgrade. Running this inside one transaction means setVersion commits only if the
			// callback completes.
			if (version != this.version) {
				try {
					db.beginTransaction();

					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, this.version);
					}
					db.setVersion(this.version);

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
		} catch (Throwable e) {
			opening = false;
			if (db != null)
				db.close();
			throw e;
		}
		opening = false;
		// The previous handle is closed only after the new one has opened successfully, so a
		// failed open leaves the previous handle in place.
		if (database != null) {
			try {
				database.close();
			} catch (Exception e) {
			}
		}

		database = db;
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// The external database is the one getWritableDatabase opens; the parent would open an
		// internal database of the same name.
		return useDefaultDatabase ? super.getReadableDatabase() : getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		super.close();
	}
}
