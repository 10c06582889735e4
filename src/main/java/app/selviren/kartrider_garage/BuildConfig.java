package app.selviren.kartrider_garage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.selviren.kartrider_garage";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "1.6.5";
  // Field from build type: release
  public static final long TIMESTAMP = 1649666157789L;
}
