// Stand-in for Huawei AGConnect Remote Configuration (com.huawei.agconnect.remoteconfig), not the real library: a fetched set of values.
package com.huawei.agconnect.remoteconfig;

import java.util.Collections;
import java.util.Map;

public final class ConfigValues {
    final Map<String, String> values;

    ConfigValues(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(values);
    }
}
