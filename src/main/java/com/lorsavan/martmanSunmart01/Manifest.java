/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.lorsavan.martmanSunmart01;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lorsavan.martmanSunmart01.permission.C2D_MESSAGE";
  }
}
