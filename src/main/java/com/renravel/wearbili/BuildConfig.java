package com.renravel.wearbili;

/**
 * 构建配置常量。
 * 包含应用包名、版本号、构建类型等编译时常量。
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.renravel.wearbili";
  public static final String BUILD_TYPE = "debug";
  public static final long VERSION_CODE = 1L;
  public static final String VERSION_NAME = "1.0";
}
