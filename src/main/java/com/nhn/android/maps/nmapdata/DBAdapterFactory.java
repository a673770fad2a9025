/*
 * A single shared provider that maps database types 0 to 4 to a TileDBAdapter, each with its own
 * database file. It offers no external or offline adapters.
 */
package com.nhn.android.maps.nmapdata;

import android.content.Context;

import com.nhn.android.data.DBAdapter;
import com.nhn.android.data.DataManager;

public class DBAdapterFactory implements DataManager.DBAdapterProvider {
	private static DBAdapterFactory instance;
	public static DBAdapterFactory getInstance() {
		// The instance is created on the first call and reused after that.
		if (instance == null) {
			instance = new DBAdapterFactory();
		}
		return instance;
	}
	@Override
	public DBAdapter createDBAdapter(Context context, int type) {
		DBAdapter adapter = null;
		
		// Types outside 0 to 4 match no case and return null.
		switch(type) {
		case 0 :
			adapter = new TileDBAdapter(context, "mapTile.db");
			break;
		case 1 :
			adapter = new TileDBAdapter(context, "SatelliteTile.db");
			break;
		case 2 :
			adapter = new TileDBAdapter(context, "OverlayTile.db");
			break;
		case 3 :
			adapter = new TileDBAdapter(context, "TrafficTile.db");
			break;
		case 4 :
			adapter = new TileDBAdapter(context, "BicycleTile.db");
			break;
		}
		
		return adapter;
	}

	@Override
	public DBAdapter getExternalDBAdapter(Context context, int type) {
		return null;
	}
	
	@Override
	public DBAdapter getOfflineDBAdapterIfExist(Context context, int type) {
		return null;
	}

	@Override
	public int getDBSize() {
		// Matches the five types that createDBAdapter handles.
		return 5;
	}

	@Override
	public boolean isExternalMemory(int type) {
		return false;
	}
}
