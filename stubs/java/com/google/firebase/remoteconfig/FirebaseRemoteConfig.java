// Stand-in for Firebase Remote Config, old API (com.google.firebase.remoteconfig), not the real library.
// There is no remote side: fetch succeeds with nothing new, so the getters read the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** cacheExpirationSeconds is ignored. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        return Tasks.forResult(null);
    }

    /** False: a fetch here never brings values to activate. */
    public boolean activateFetched() {
        return false;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(lastFetchStatus);
    }

    private synchronized String raw(String key) {
        return defaults.get(key);
    }

    public String getString(String key) {
        String v = raw(key);
        return v == null ? "" : v;
    }

    /**
     * Only "true" (in any case) and "1" count as true; the library also accepts forms such as
     * "yes" and "on".
     */
    public boolean getBoolean(String key) {
        String v = raw(key);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    public long getLong(String key) {
        String v = raw(key);
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return (long) getDouble(key);
        }
    }

    public double getDouble(String key) {
        String v = raw(key);
        try {
            return v == null ? 0 : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
