// Stand-in for Huawei Analytics Kit (com.huawei.hms.analytics), not the real library: events go to logcat only.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

public class HiAnalyticsInstance {
    private volatile boolean enabled = true;

    HiAnalyticsInstance() {
    }

    public void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAutoCollectionEnabled(boolean enabled) {
    }

    public void onEvent(String eventId, Bundle params) {
        if (enabled) Log.d("HiAnalytics", eventId + " " + params);
    }
}
