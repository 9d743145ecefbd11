// Stand-in for Google Pay (com.google.android.gms.wallet), not the real library.
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {
    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        private WalletOptions() {
        }

        public static final class Builder {
            /**
             * The environment is ignored and not kept, unlike the library.
             */
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
