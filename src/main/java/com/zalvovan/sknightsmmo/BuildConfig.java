package com.zalvovan.sknightsmmo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalvovan.sknightsmmo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12906012;
    public static final String VERSION_NAME = "1.29.06";
}
