package com.torsalia.urbani;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torsalia.urbani.dev";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 20162;
  public static final String VERSION_NAME = "10.18.1245-dev";
  public static final boolean SendPiwikEvents =true;
}
