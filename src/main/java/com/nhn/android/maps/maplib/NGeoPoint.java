/*
 * Holds a longitude/latitude pair in degrees and converts each to and from integer millionths of a
 * degree (E6). Parcels longitude first, then latitude.
 */
package com.nhn.android.maps.maplib;

import android.os.Parcel;
import android.os.Parcelable;

public class NGeoPoint implements Parcelable {
	
	private static final double CONV_E6 = 1e6;
	
	public static double toLatitude(int latitudeE6) {
		return latitudeE6 / CONV_E6;
	}

	public static int toLatitudeE6(double latitude) {
		// Truncates toward zero: 127.0276543 gives 127027654, and negative values lose their
		// fraction the same way.
		return (int) (latitude * CONV_E6);
	}
	
	public static double toLongitude(int longitudeE6) {
		return longitudeE6 / CONV_E6;
	}

	public static int toLongitudeE6(double longitude) {
		return (int) (longitude * CONV_E6);
	}
	
	public static double getDistance(NGeoPoint point1, NGeoPoint point2) {
		return NMapConverter.distLoLa(point1, point2);
	}

	public double longitude;
	public double latitude;

	public NGeoPoint() {
		init();
	}

	public NGeoPoint(double longitude, double latitude) {
		set(longitude, latitude);
	}
	
	/**
	 * Int arguments pick this overload, so new NGeoPoint(127, 37) means 127 and 37 microdegrees,
	 * not degrees.
	 */
	public NGeoPoint(int longitudeE6, int latitudeE6) {
		set(longitudeE6, latitudeE6);
	}

	public int describeContents() {
		return 0;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public int getLatitudeE6() {
		return toLatitudeE6(latitude);
	}	
	
	public double getLongitude() {
		return longitude;
	}
	
	public int getLongitudeE6() {
		return toLongitudeE6(longitude);
	}
	
	public void init() {
		set(0.0, 0.0);
	}

	public boolean isValid() {
		// A coordinate that is exactly 0 makes the point invalid, including the (0, 0) set by
		// init.
		return ((this.longitude != 0) && (this.latitude != 0));
	}

	public void set(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public void set(int longitudeE6, int latitudeE6) {
		this.longitude = toLongitude(longitudeE6);
		this.latitude = toLatitude(latitudeE6);
	}

	public void set(NGeoPoint geoPoint) {
		set(geoPoint.longitude, geoPoint.latitude);
	}

	public String toString() {
		return longitude + "," + latitude;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeDouble(longitude);
		parcel.writeDouble(latitude);
	}

	public static final Parcelable.Creator<NGeoPoint> CREATOR = new Parcelable.Creator() {

		public NGeoPoint createPoint(Parcel in) {
			// Java evaluates arguments left to right, so the first double read is the longitude,
			// matching writeToParcel's order.
			return new NGeoPoint(in.readDouble(), in.readDouble());
		}

		public NGeoPoint[] createArray(int i) {
			return new NGeoPoint[i];
		}

		public Object createFromParcel(Parcel in) {
			return createPoint(in);
		}

		public Object[] newArray(int size) {
			return createArray(size);
		}
	};

}
