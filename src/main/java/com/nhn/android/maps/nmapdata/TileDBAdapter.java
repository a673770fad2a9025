/*
 * SQLite-backed tile cache with one MapTile table keyed by tile uid. Each row stores the raw
 * response bytes together with the offset where the body starts and a total size. saveTile writes
 * rows with INSERT OR REPLACE, and loadTile rebuilds a CachedTile whose HttpResponse points at the
 * body part of the blob. A row counter, seeded from the table count at open, makes a save delete
 * and recreate the whole database file once it reaches 100; clearCache performs the same reset on
 * demand.
 */
package com.nhn.android.maps.nmapdata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.nhn.android.data.DBAdapter;
import com.nhn.android.data.HttpResponse;
import com.nhn.android.data.StorageUtil;
import com.nhn.android.maps.nmapmodel.CachedTile;

import java.io.File;

public class TileDBAdapter extends DBAdapter {
    private enum TileTable implements Table {
        /**
         * created holds the write time in milliseconds; imgsize is body size plus bodyindex, so
         * the body length can be recovered from the two.
         */
        MapTile("create table if not exists MapTile (uid integer primary key, created long, imgsize int, bodyindex int, tileimg blob);");
        String createSql;

        TileTable(String sql) {
            createSql = sql;
        }

        @Override
        public String getCreateIndexSql() {
            return null;
        }

        @Override
        public String getCreateTableSql() {
            return createSql;
        }

        @Override
        public String tableName() {
            return name();
        }
    }

    private static final String[] uidColumn = {
            "uid"
    };

    private static final String[] tileColumns = {
            "uid", "imgsize", "bodyindex", "tileimg"
    };

    /**
     * Counts rows present at open plus every save since, so replacing an existing uid still
     * increments it.
     */
    private int tileCount = 0;
    private Context context = null;
    private String dbFileName = null;

    @Override
    protected void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected Table[] defineTables() {
        return TileTable.values();
    }

    public TileDBAdapter(Context context, String dbName) {
        // The version passed to open is 1 for the five listed file names and 0 for any other name;
        // the resets in saveTile and clearCache always reopen with 1.
        super.open(context, dbName, ((dbName.equals("mapTile.db"))
                || (dbName.equals("SatelliteTile.db")) || (dbName.equals("OverlayTile.db"))
                || (dbName.equals("TrafficTile.db")) || (dbName.equals("BicycleTile.db"))) ? 1: 0, false);
        this.context = context;
        this.dbFileName = dbName;

        if (this.database != null) {
            // Seeding from the row count makes the 100-row limit include tiles left from earlier
            // runs.
            Cursor c = query(TileTable.MapTile, tileColumns, null, null, null, null, null, null);
            if (c != null) {
                tileCount = c.getCount();
                c.close();
            }
        }
    }


    /**
     * Reads inside a transaction that the finally block always ends; a missing row or any
     * exception yields null. Size is imgsize minus bodyindex, e.g. 1300 and 300 give a 1000-byte
     * body starting at offset 300 of the blob.
     */
    public synchronized CachedTile loadTile(int uid) {
        CachedTile cached = null;

        try {
            database.beginTransaction();
            Cursor c = query(TileTable.MapTile, tileColumns, "uid=" + uid, null, null, null, null, null);
            // Returning here still runs the outer finally, ending the transaction without marking
            // it successful.
            if (c == null) {
                return null;
            } else {
                try {
                    if (c.getCount() != 0) {
                        c.moveToFirst();

                        byte[] blob = c.getBlob(c.getColumnIndexOrThrow("tileimg"));
                        int bodyIndex = c.getInt(c.getColumnIndexOrThrow("bodyindex"));
                        int imgSize = c.getInt(c.getColumnIndexOrThrow("imgsize"));

                        cached = new CachedTile();
                        cached.size = imgSize - bodyIndex;
                        cached.response = new HttpResponse(blob, bodyIndex, cached.size);
                    }
                } finally {
                    c.close();
                }
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return cached;
    }

    /**
     * Returns false without writing when storage lacks room for size bytes, or when the limit is
     * reached and the database path is unknown.
     */
    public synchronized boolean saveTile(int uid, Object data, int size) {
        if (!StorageUtil.hasEnoughSpace(size, false)) return false;

        // At 100 counted rows, all tiles are dropped by deleting and reopening the file rather
        // than evicting single rows; if the file is missing, no reset happens and the insert
        // proceeds.
        if (this.tileCount >= 100) {
            String dbPath = super.getName();
            if (dbPath == null) return false;

            File file = new File(dbPath);
            if (file.exists()) {
                close();
                file.delete();
                super.open(this.context, this.dbFileName, 1, false);
                this.tileCount = 0;
            }
        }
        HttpResponse hr = (HttpResponse) data;
        byte[] bytes = hr.getData();
        int bodyIndex = hr.bodyIndex;
        // Example: with a 200-byte header whose last four bytes, 196 to 199, are CR LF CR LF, the
        // loop stops at k 196 with bodyIndex 200, provided size exceeds 200.
        if (bodyIndex == 0) {
            // body starts after the first CRLFCRLF, or at the end of the scanned range
            int k = 0;
            while (true) {
                bodyIndex = k + 4;
                if (bodyIndex >= size || bytes[k] == 13 && bytes[k + 1] == 10 && bytes[k + 2] == 13 && bytes[k + 3] == 10) {
                    break;
                }
                k++;
            }
        }
        SQLiteStatement statement = this.database.compileStatement("INSERT OR REPLACE INTO MapTile (uid,created,imgsize,bodyindex,tileimg) VALUES (?,?,?,?,?)");
        statement.bindLong(1, uid);
        statement.bindLong(2, System.currentTimeMillis());
        // Storing size plus bodyIndex lets loadTile return the original size through imgsize minus
        // bodyindex.
        statement.bindLong(3, size + bodyIndex);
        statement.bindLong(4, bodyIndex);
        // The whole array, header included, is stored; loadTile offsets into it with bodyindex.
        statement.bindBlob(5, bytes);
        statement.execute();
        statement.close();
        this.tileCount += 1;
        return true;
    }

    @Override
    public void write(int size, Object data, int uid) {
        saveTile(uid, data, size);
    }

    /**
     * Does nothing when the path is null or the file does not exist; otherwise it applies the same
     * delete-and-reopen reset as the save limit.
     */
    public synchronized void clearCache() {
        String dbPath = super.getName();
        if (dbPath == null) return;

        File file = new File(dbPath);
        if (file.exists()) {
            close();
            file.delete();
            super.open(this.context, this.dbFileName, 1, false);
            this.tileCount = 0;
        }
    }
}
