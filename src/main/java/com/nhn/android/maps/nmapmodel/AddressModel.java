package com.nhn.android.maps.nmapmodel;

import com.nhn.android.maps.nmapdata.AddressData;

/**
 * The parsed map information answer. data and addressData are the same object.
 */
public class AddressModel extends PlacemarkBase {
	public final AddressData data = new AddressData();
	/**
	 * Alias of data: both names reach one object.
	 */
	public final AddressData addressData = data;
}
