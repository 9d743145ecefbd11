// Stand-in for Huawei HMS Core (com.huawei.hms.api), not the real library.
package com.huawei.hms.api;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
