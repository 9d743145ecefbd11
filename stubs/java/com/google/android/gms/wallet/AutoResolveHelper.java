// Stand-in for Google Pay (com.google.android.gms.wallet), not the real library.
// resolveTask hands the outcome of the task to activity.onActivityResult on the main thread.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.wallet.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    /**
     * On success the Intent stays empty, unlike the library, which puts the task's result in it. A
     * failure here never starts a resolution screen.
     */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(t -> {
            int resultCode;
            Intent data = new Intent();
            if (t.isSuccessful()) {
                resultCode = Activity.RESULT_OK;
            } else {
                Exception e = t.getException();
                Status status = e instanceof ApiException ? ((ApiException) e).getStatus() : new Status(CommonStatusCodes.INTERNAL_ERROR);
                data.putExtra(EXTRA_STATUS, status);
                resultCode = RESULT_ERROR;
            }
            new Handler(Looper.getMainLooper()).post(() -> deliver(activity, requestCode, resultCode, data));
        });
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            Log.w("AutoResolveHelper", "cannot deliver the result", e);
        }
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : data.getParcelableExtra(EXTRA_STATUS);
    }
}
