// Stand-in for Google Pay (com.google.android.gms.wallet), not the real library: the stand-in never produces payment data.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private PaymentData() {
    }

    /** Always null: no payment is ever completed. */
    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return null;
    }
}
