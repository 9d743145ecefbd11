// Stand-in for Huawei AGConnect Remote Configuration (com.huawei.agconnect.remoteconfig), not the real library.
// There is no remote side: a fetch succeeds with no values, so after apply the getters read the app's defaults.
package com.huawei.agconnect.remoteconfig;

import com.huawei.hmf.tasks.Task;
import java.util.HashMap;
import java.util.Map;

public final class AGConnectConfig {
    private static final AGConnectConfig INSTANCE = new AGConnectConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> applied = new HashMap<>();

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

    /** intervalSeconds is ignored: nothing is cached because nothing is fetched. */
    public Task<ConfigValues> fetch(long intervalSeconds) {
        return Task.forResult(new ConfigValues(new HashMap<>()));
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
