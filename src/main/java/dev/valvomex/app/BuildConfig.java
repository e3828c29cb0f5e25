package dev.valvomex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dev.valvomex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";

    /** Origin the listing feed is fetched from; the system property site.url overrides it. */
    public static final String SITE_URL = System.getProperty("site.url", "https://spots-feed.example");
}
