package com.elralin.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elralin.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202609092;
  public static final String VERSION_NAME = "3.0.0";
}
