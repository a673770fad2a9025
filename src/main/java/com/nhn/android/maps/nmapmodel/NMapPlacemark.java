package com.nhn.android.maps.nmapmodel;

import android.text.TextUtils;

/**
 * Each part is appended only when it is non-null and not blank after trimming, with one space
 * between parts, so an all-empty placemark yields an empty string.
 */
public class NMapPlacemark extends PlacemarkBase {
	/** 시/도 */
	public String doName;

	/** 시/군/구 */
	public String siName;

	/** 읍/면/동/가 */
	public String dongName;

	/** 경도 */
	public double longitude;

	/** 위도 */
	public double latitude;

	/**
	 * 시/도, 시/군/구, 읍/면/동을 공백으로 이어 붙인 주소 정보, 예 : 경기도 성남시 분당구
	 */
	@Override
	public String toString() {
		StringBuilder adminName = new StringBuilder();
		if (doName != null && !TextUtils.isEmpty(doName.trim())) {
			// The untrimmed value is appended even though the emptiness test uses the trimmed one.
			adminName.append(doName);
		}

		if (siName != null && !TextUtils.isEmpty(siName.trim())) {
			if (adminName.length() > 0) {
				adminName.append(" ");
			}
			adminName.append(siName);
		}

		if (dongName != null && !TextUtils.isEmpty(dongName.trim())) {
			if (adminName.length() > 0) {
				adminName.append(" ");
			}
			adminName.append(dongName);
		}

		return adminName.toString();
	}
}
