// Stand-in for Huawei HMS push (com.huawei.hms.aaid), not the real library: the token is generated on the device and kept.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class HmsInstanceId {
    private final SharedPreferences prefs;

    private HmsInstanceId(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** Same token for the same app id and scope until the app data is cleared. */
    public String getToken(String appId, String scope) {
        String key = "token:" + appId + ":" + scope;
        synchronized (HmsInstanceId.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = "local-" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).apply();
            }
            return token;
        }
    }
}
