package com.garbebex.galmenix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garbebex.galmenix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2033121546;
  public static final String VERSION_NAME = "4.6.1";
}
