// Stand-in for Google Pay (com.google.android.gms.wallet), not the real library: the request is not sent anywhere.
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }

    @Override
    public String toString() {
        return json;
    }
}
