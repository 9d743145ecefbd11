// Stand-in for Huawei Push Kit (com.huawei.hms.push), not the real library: a message a host or a test can build.
package com.huawei.hms.push;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** data may be null (no payload), notification may be null (data-only message). */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /** The data payload as a JSON object text; "" when there is none. */
    public String getData() {
        return data.isEmpty() ? "" : new JSONObject(data).toString();
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
