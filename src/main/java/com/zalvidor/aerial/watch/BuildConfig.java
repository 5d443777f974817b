package com.zalvidor.aerial.watch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvidor.aerial.watch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024111201;
  public static final String VERSION_NAME = "2024.11.0";
}
