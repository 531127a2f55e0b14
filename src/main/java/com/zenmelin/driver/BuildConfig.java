package com.zenmelin.driver;

/**
 * Auto-generated constants. Overwritten on every build — don't edit.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenmelin.driver";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "0.8.1";
}
