package com.talritix.launcher;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.talritix.launcher.glasslab";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.4.8-glass-lab";
    public static final int VERSION_CODE = 13;
}
