package com.tortavan.store;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tortavan.store.company";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "company";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.2.1";
    public static final String APP_ROLE = "company";
    public static final String API_BASE_URL = "https://www.mall.example/api/v1";
}
