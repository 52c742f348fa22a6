package com.brirelia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brirelia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7900;
  public static final String VERSION_NAME = "7.9.0";
}
