// Stand-in for Huawei Analytics Kit (com.huawei.hms.analytics), not the real library.
package com.huawei.hms.analytics;

import android.content.Context;

public final class HiAnalytics {
    private static final HiAnalyticsInstance INSTANCE = new HiAnalyticsInstance();

    private HiAnalytics() {
    }

    public static HiAnalyticsInstance getInstance(Context context) {
        return INSTANCE;
    }
}
