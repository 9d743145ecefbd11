// Stand-in for Crashlytics (com.crashlytics.android), not the real library: writes to logcat, keeps nothing.
package com.crashlytics.android;

import android.util.Log;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
