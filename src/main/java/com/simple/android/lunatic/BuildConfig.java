package com.simple.android.lunatic;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.simple.android.lunatic";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 10102;
    public static final String VERSION_NAME = "1.1.2";
    @Deprecated
    public static final String PACKAGE_NAME = "com.simple.android.lunatic";
}
