/*
 * Commits pending changes of the tile database chosen by userData, which is read as an Integer;
 * exceptions are printed and not rethrown.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.DataManager;

/**
 * 디비변경을 커밋하도록 전달하는 콜백.
 *
 */
class DbFlushCallback extends BaseCallback {
	public DbFlushCallback() {

	}

	@Override
	public void callbackFunc(Object actor, int size, int resultCode) {
		if (userData != null) {
			try {
				TileDBAdapter t = null;
				// Codes 0, 1 and 2 map to the adapter with the same number, and 5 maps to adapter
				// 4. Any other value commits nothing, and a non-Integer userData throws and is
				// caught below.
				switch ((Integer) userData) {
				case 0:
					t = (TileDBAdapter) DataManager.getInstance().getDBAdapter(
							0);
					break;
				case 1:
					t = (TileDBAdapter) DataManager.getInstance().getDBAdapter(
							1);
					break;
				case 2:
					t = (TileDBAdapter) DataManager.getInstance().getDBAdapter(
							2);
					break;
				case 5:
					t = (TileDBAdapter) DataManager.getInstance().getDBAdapter(
							4);
					break;
				}

				if (t != null) {
					t.commit();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
