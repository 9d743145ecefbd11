package online.lanvavex.app;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id, read once in the background at start; "" until it is known or when
 * Google Play services can't give it.
 */
public class AdvertisingIdStorage {

    private static volatile String sAdvertisingId = "";

    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    public static void retrieveAdvertisingId(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                if (info != null && info.getId() != null) {
                    sAdvertisingId = info.getId();
                }
            } catch (Exception e) {
                Log.w("lanvavex", "advertising id not available", e);
            }
        }, "advertising-id").start();
    }
}
