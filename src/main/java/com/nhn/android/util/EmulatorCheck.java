/*
 * Reports an emulator when Build.MODEL contains "sdk", unless it equals the one model string
 * checked first.
 */
package com.nhn.android.util;

import android.os.Build;

public class EmulatorCheck {
	public static boolean isEmulator() {
		return getModelCode() == 102;
	}

	private static int getModelCode() {
		if (Build.MODEL.equals("SHW-M110S")) {
			return 101;
		}
		if (Build.MODEL.contains("sdk")) {
			return 102;
		}
		return 100;
	}
}
