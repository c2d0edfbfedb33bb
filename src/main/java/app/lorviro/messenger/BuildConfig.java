package app.lorviro.messenger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean BETA_CHANNEL = false;
    public static final String APPLICATION_ID = "app.lorviro.messenger";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.0.10";
}
