package tv.pro.karaoke.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tv.pro.karaoke.tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10500;
  public static final String VERSION_NAME = "1.5.0";
}
