package com.bralerex.disp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralerex.disp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.0.12";
  public static final String DISP_BASE_URL = "https://dispatch.example";
  public static final long BUILD_TIME_MS = 1791900808638L;
}
