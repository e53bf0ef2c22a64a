package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.nexclone.app";

  public static final String BUILD_TYPE = "debug";

  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

  public static final String ADMOB_BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

  public static final String ADMOB_REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0.0";
}
