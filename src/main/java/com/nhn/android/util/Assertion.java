/*
 * Static checks that return whether an object matches a type, is non-null, or an int lies in a
 * half-open range; only the two-argument null check can throw instead of returning false.
 */
package com.nhn.android.util;

public class Assertion {

	private Assertion() {
		throw new AssertionError();
	}

	public static void canNotHappen() {
		// can not happen.
	}

	public static boolean checkInstanceOf(Object o, Class<?> clazz) {
		if (clazz.isInstance(o)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkNotNull(Object o) {
		return checkNotNull(o, false);
	}
	
	public static boolean checkNotNull(Object o, boolean throwsException) {
		
		if (o != null) {
			return true;
		} else {
			if (throwsException) {
				throw new NullPointerException();
			}
			
			return false;
		}
	}

	/**
	 * The upper bound is exclusive: checkBoundary(0, 0, 5) is true but checkBoundary(5, 0, 5) is
	 * false.
	 */
	public static boolean checkBoundary(int no, int lowBoundary, int highBoundary) {
		return (no >= lowBoundary && no < highBoundary);
	}
	
	public static boolean checkTrue(boolean condition) {
		if (condition) {
			return true;
		} else {
			return false;
		}
	}
}
