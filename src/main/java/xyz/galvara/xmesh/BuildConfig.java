package xyz.galvara.xmesh;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "xyz.galvara.xmesh";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.7.2";
  public static final int VERSION_CODE = 4;
}
