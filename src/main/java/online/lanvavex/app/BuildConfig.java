package online.lanvavex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "online.lanvavex.app";
}
