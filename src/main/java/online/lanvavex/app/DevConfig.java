package online.lanvavex.app;

/**
 * Developer settings held for the process: tech mode and the base URL that tech mode uses.
 */
public class DevConfig {

    public static String baseUrl = "";

    private static boolean sTechModeEnabled = false;

    public static boolean isTechModeEnabled() {
        return sTechModeEnabled;
    }

    public static void setTechModeEnabled(boolean enabled) {
        sTechModeEnabled = enabled;
    }
}
