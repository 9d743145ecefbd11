// Stand-in for the CloudPayments SDK (ru.cloudpayments.sdk.three_ds), not the real library.
package ru.cloudpayments.sdk.three_ds;

public interface ThreeDSDialogListener {
    void onAuthorizationCompleted(String md, String paRes);

    void onAuthorizationFailed(String error);
}
