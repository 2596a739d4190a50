package com.sellatro.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.sellatro.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "web";

    public static final String VERSION_NAME = "0.159.0";
    public static final int VERSION_CODE = 10305;

    public static final boolean ALLOW_SELF_UPDATE = true;

    public static final boolean ALLOW_EXTERNAL_PAY = true;

    public static final int APP_VERSION_CODE = 10305;
    public static final String APP_VERSION_NAME = "0.159.0";
}
