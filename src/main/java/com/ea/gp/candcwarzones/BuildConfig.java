package com.ea.gp.candcwarzones;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ea.gp.candcwarzones";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 314403;
    public static final String VERSION_NAME = "1.11.0";
}
