package com.renrolin.tista;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renrolin.tasta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tasta";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.9.5";
  public static final String PRIVACY_URL = "https://coupons.example/App_privacy_policy_%s.html";
  public static final boolean SHOW_LIMITED_COUPON_BANNER = true;
  public static final String TARGET_HOST_URL = "https://coupons.example/api/";
  public static final boolean USE_BEACONS = false;
  public static final boolean USE_FAVORITE = true;
}
