package online.lanvavex.app;

import org.json.JSONObject;

/**
 * The custom drawer item that the backend may configure: whether it shows, its title and icon.
 */
public class SettingsController {

    private static final SettingsController sInstance = new SettingsController();

    private boolean mShowCustomMenu = false;
    private String mName = "";
    private String mIconMenu = "";

    public static SettingsController getInstance() {
        return sInstance;
    }

    public boolean isShowCustomMenu() {
        return mShowCustomMenu;
    }

    public String getName() {
        return mName;
    }

    public String getIconMenu() {
        return mIconMenu;
    }

    /** Takes the item from the backend's JSON: {"show": …, "name": …, "icon": …}. */
    public void setCustomMenu(JSONObject json) {
        mShowCustomMenu = json.optBoolean("show", false);
        mName = json.optString("name", "");
        mIconMenu = json.optString("icon", "");
    }
}
