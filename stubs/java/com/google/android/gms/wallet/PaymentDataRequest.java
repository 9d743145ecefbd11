// Stand-in for Google Pay (com.google.android.gms.wallet), not the real library: the request is not sent anywhere.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    @Override
    public String toString() {
        return json;
    }
}
