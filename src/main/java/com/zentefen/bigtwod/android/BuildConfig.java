package com.zentefen.bigtwod.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zentefen.bigtwod.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "upload";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "16.0.0.1";
}
