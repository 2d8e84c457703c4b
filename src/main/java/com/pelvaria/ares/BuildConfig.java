package com.pelvaria.ares;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvaria.aresbeta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arestouchProduction";
  public static final int VERSION_CODE = 582;
  public static final String VERSION_NAME = "19.1.0";
  public static final boolean ENABLE_FABRIC = true;
  public static final boolean ENABLE_FIREBASE = true;
  public static final boolean ENABLE_INTERCOM = true;
  public static final boolean SITEMASTER = false;
  public static final String FLAVOR_platform = "production";
  public static final String FLAVOR_product = "arestouch";
}
