// Stand-in for Fabric (io.fabric.sdk.android), not the real library: records the kits, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * with replaces the stored instance on every call, where Fabric keeps the first; Builder accepts a
 * null Context.
 */
public final class Fabric {
    private static volatile Fabric instance;
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        instance = fabric;
        if (fabric.debuggable) Log.d("Fabric", "stand-in initialised with " + fabric.kits.length + " kit(s)");
        return fabric;
    }

    public static final class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
