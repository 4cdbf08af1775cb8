package com.cytaria.cloud.robo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cytaria.cloud.robo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "30423239333139";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.6.0";
}
