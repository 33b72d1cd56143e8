package ca.pelvoria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.callture";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "callture";
  public static final int VERSION_CODE = 20190225;
  public static final String VERSION_NAME = "2.0";
}
