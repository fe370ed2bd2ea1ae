package com.garrorel.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrorel.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.0.4";
  public static final String BUILD_ID = "c9bb3b774f6f56df5986a2be6666824e5c877bf0";
  public static final String BUILD_ID_SHORT = "c9bb3b7";
  public static final String BUILD_TIME = "Tue Dec 15 10:59:38 EST 2015";
}
