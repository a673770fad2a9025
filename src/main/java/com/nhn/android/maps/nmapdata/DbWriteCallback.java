/*
 * Writes one received tile into the tile database chosen by dbType. setParams must be called
 * before callbackFunc, because the fields it sets are what gets written.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.DataManager;

/**
 * 수신된 데이터를 디비에 쓰는 역할.
 *
 */
class DbWriteCallback extends BaseCallback {

	public DbWriteCallback() {
	}

	private Object data;
	private int dbType, size, uid;

	public void setParams(int type, int count, Object tileData, int tileUid) {
		dbType = type;
		size = count;
		data = tileData;
		uid = tileUid;
	}

	/**
	 * 디비 작업을 실행하고 디비에 변경사항을 저장한다.
	 */
	@Override
	public void callbackFunc(Object actor, int restCount, int resultCode) {
		// A result code of -1 skips the write.
		if (resultCode == -1) {
			return;
		}

		TileDBAdapter t = null;
		// Uses the same mapping as DbFlushCallback: codes 0 to 2 map to the same-numbered adapter
		// and 5 maps to adapter 4. Any other type writes nothing.
		switch (dbType) {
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
			t.write(size, data, uid);
		}
	}
}
