package com.ixvolor.gpslogger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixvolor.gpslogger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "storeplay";
  public static final int VERSION_CODE = 200286000;
  public static final String VERSION_NAME = "2.0.0.286";
}
