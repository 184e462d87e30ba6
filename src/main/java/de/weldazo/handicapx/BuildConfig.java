package de.weldazo.handicapx;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.weldazo.handicapx";
    public static final String BUILD_TYPE = "production";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.6";
    public static final String BASE_URL = "https://www.app.restroomfinder.example/v1.2/";
}
