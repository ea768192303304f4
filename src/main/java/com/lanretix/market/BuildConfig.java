package com.lanretix.market;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanretix.market";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidIdACore_relNormalOverR";
  public static final int VERSION_CODE = 871;
  public static final String VERSION_NAME = "7.0.0";
  // Fields from product flavor: androidId
  public static final String FLAVOR_base = "androidId";
  // Fields from product flavor: aCore_rel
  public static final String FLAVOR_aSTaCoreEnv = "aCore_rel";
  // Fields from product flavor: normal
  public static final String FLAVOR_age = "normal";
  // Fields from product flavor: overR
  public static final String FLAVOR_os = "overR";
  // Fields from default config.
  public static final String BRANCH_NAME = "";
}
