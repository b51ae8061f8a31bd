package com.alnolix.pclservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.alnolix.pclservice";
  public static final String BUILD_TYPE = "release";
  public static final String LibraryTag = "PCLSERVICELIB";
  public static final String VERSION_NAME = "2.14.00";
  public static final int VERSION_CODE = 35;
  public static final String VersionAddon = "1.24.00";
  public static final Boolean isTestVersion = false;
  public static final Long LimitTimeUsed = 1626507771415L;
  public static final String FLAVOR = "full";
}
