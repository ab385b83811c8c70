package com.oblevex.commons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblevex.commons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10400900;
  public static final String VERSION_NAME = "1.4.9";
  // Field from build type: release
  public static final boolean IS_RELEASE_FLAG = false;
}
