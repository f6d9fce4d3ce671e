package com.fenvelix.projectbox.android.pocketbooth;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvelix.projectbox.android.pocketbooth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from product flavor: none
  // Fields from build type: release
  public static final boolean DEBUG_FLURRY = Boolean.parseBoolean("false");
}
