package com.solvevo.app.cordova;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mobileoffice.yangsan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noaccessibility";
  public static final int VERSION_CODE = 20251121;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean USE_CALLGATE = false;
  public static final String CALLGATE_USER_ID = "";
  public static final String CALLGATE_USER_NAME = "";
  public static final String APP_UPDATE_URL = "https://update.example/astroapi/verctrl/v1/check/app/ANDROID";
  public static final boolean USE_PROFILE = true;
  public static final boolean VISIBLE_ARS = true;
  public static final String CONTENTS_UPDATE_URL = "https://update.example/astroapi/verctrl/v1/check/contents/ANDROID";
}
