// Stand-in for Huawei HMS Core (com.huawei.hms.api), not the real library: the stand-in services are always there.
package com.huawei.hms.api;

import android.content.Context;

public final class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
