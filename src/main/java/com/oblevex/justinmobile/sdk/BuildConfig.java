package com.oblevex.justinmobile.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblevex.justinmobile.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20300900;
  public static final String VERSION_NAME = "2.3.0";
}
