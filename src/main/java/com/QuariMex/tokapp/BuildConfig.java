package com.QuariMex.tokapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.QuariMex.tokappschool";
  public static final String BUILD_TYPE = "release4";
  public static final String FLAVOR = "tokappschool";
  public static final int VERSION_CODE = 441;
  public static final String VERSION_NAME = "4.2.6";
}
