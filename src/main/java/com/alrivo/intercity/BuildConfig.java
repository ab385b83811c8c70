package com.alrivo.intercity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrivo.intercity";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2003000140;
  public static final String VERSION_NAME = "2.3.20";
}
