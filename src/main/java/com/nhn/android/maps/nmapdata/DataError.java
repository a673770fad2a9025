package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.nmapmodel.PlacemarkBase;

/**
 * An error result posted in place of data: a network result code (1024 to 1038), 1125 for an
 * answer that could not be parsed, or the error the server answered with.
 */
public class DataError {
	public int mErrCode;
	public String mErrMsg;

	public DataError(int errCode, String errMsg) {
		this.mErrCode = errCode;
		this.mErrMsg = errMsg;
	}

	/**
	 * Copies the code and message from errInfo, which must be set for this to work.
	 */
	public DataError(PlacemarkBase data) {
		this(data.errInfo.code, data.errInfo.message);
	}
}
