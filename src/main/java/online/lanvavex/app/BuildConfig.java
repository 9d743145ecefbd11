package online.lanvavex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.lanvavex.app";
    public static final int VERSION_CODE = 5125;
    public static final String VERSION_NAME = "22.5125";
}
