// Stand-in for Huawei AGConnect Remote Configuration (com.huawei.agconnect.remoteconfig), not the real library.
// Its remote side is the values published with publish() (none by default): a fetch returns them, so after
// apply the getters read them, else the app's defaults.
package com.huawei.agconnect.remoteconfig;

import com.huawei.hmf.tasks.Task;
import java.util.HashMap;
import java.util.Map;

public final class AGConnectConfig {
    private static final AGConnectConfig INSTANCE = new AGConnectConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> applied = new HashMap<>();
    private static final Map<String, String> published = new HashMap<>();

    private AGConnectConfig() {
    }

    public static AGConnectConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void applyDefault(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() != null) defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** What the remote configuration console would publish; a null value withdraws the key. */
    public static synchronized void publish(String key, Object value) {
        if (value == null) published.remove(key); else published.put(key, String.valueOf(value));
        INSTANCE.applied.remove(key);
    }

    /** intervalSeconds is ignored: every fetch returns what is published now. */
    public Task<ConfigValues> fetch(long intervalSeconds) {
        synchronized (AGConnectConfig.class) {
            return Task.forResult(new ConfigValues(new HashMap<>(published)));
        }
    }

    public synchronized void apply(ConfigValues values) {
        applied.putAll(values.values);
    }

    private synchronized String raw(String key) {
        String v = applied.get(key);
        return v != null ? v : defaults.get(key);
    }

    /** "" for an unknown key. */
    public String getValueAsString(String key) {
        String v = raw(key);
        return v == null ? "" : v;
    }

    public Boolean getValueAsBoolean(String key) {
        String v = raw(key);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    public Long getValueAsLong(String key) {
        String v = raw(key);
        try {
            return v == null ? 0L : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public Double getValueAsDouble(String key) {
        String v = raw(key);
        try {
            return v == null ? 0.0 : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
