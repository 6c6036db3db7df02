package com.cmcc.travelerdialer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int LIB_BUILD_NUMBER = 13;
  public static final String LIB_VERSION_NAME = "1.0.7_13";
  public static final String LIBRARY_PACKAGE_NAME = "com.cmcc.travelerdialer";

  public static final String DEVICE_AUTH_ENV = "prod";
  public static final String BUSINESS_PLATFORM_ENV = "prod";

  public static final String DEVICE_AUTH_BASE_URL = "https://www.platform.example";
  public static final String BUSINESS_PLATFORM_BASE_URL = "https://www.platform.example";
  public static final String SDK_USAGE_REPORT_BASE_URL = "https://www.platform.example";
  public static final boolean SDK_USAGE_REPORT_ENABLED = true;

  public static final boolean DEBUG_LOG = false;
  public static final boolean DEBUG_TRANSLATION = false;
  public static final boolean DEBUG_TRANSLATION_DIALOG = false;
  public static final boolean DEBUG_DATA2FILE = false;

  public static final boolean AT_LOG_CAPTURE_ENABLED = true;
  public static final boolean CP_LOG_CAPTURE_ENABLED = true;
  public static final boolean UART_LOG_CAPTURE_ENABLED = true;
}
