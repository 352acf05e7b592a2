package com.dalrira.android.xtime;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrira.android.xtime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "QK_Xtime";
  public static final int VERSION_CODE = 4004;
  public static final String VERSION_NAME = "4.01.001(S)_VER_32526906317988";
}
