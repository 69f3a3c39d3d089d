package com.oblazo.wlhy;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.oblazo.wlhy";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "app_prod";
    public static final int VERSION_CODE = 2026;
    public static final String VERSION_NAME = "2.0.26";
}
