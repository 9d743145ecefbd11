// Stand-in for Huawei Push Kit (com.huawei.hms.push), not the real library: a plain Service whose entry methods the app overrides.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message delivered to the app (a host or a test calls it directly). */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new push token has been issued. */
    public void onNewToken(String token) {
    }
}
