// Stand-in for Huawei AGConnect core (com.huawei.agconnect.config), not the real library: reads assets/agconnect-services.json if the app ships one.
package com.huawei.agconnect.config;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public final class AGConnectServicesConfig {
    private final JSONObject root;

    private AGConnectServicesConfig(JSONObject root) {
        this.root = root;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        JSONObject root = new JSONObject();
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // no (readable) config file: every path reads as null
        }
        return new AGConnectServicesConfig(root);
    }

    /** Value at a slash-separated path such as "client/app_id", or null. */
    public String getString(String path) {
        Object node = root;
        for (String part : path.split("/")) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(part);
        }
        return node == null || node == JSONObject.NULL ? null : String.valueOf(node);
    }
}
