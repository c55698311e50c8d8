package com.galsatix.freecell.free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsatix.freecell.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GoogleFree";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.22";
}
