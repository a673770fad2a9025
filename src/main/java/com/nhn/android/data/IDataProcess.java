package com.nhn.android.data;

/**
 * Answers a request locally. Returns true when it did, so the request does not go to the network.
 */
public interface IDataProcess {
	/**
	 * A false return leaves the request to be sent over the network.
	 */
	boolean processData(Object request, DataManager dataManager);
}
