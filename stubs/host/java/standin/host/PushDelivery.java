// Stand-in for the device's push delivery (HMS Push Kit's and FCM's host side, not the real ones): builds the
// message and hands it to the app's own messaging service, the one that the manifest declares for the messaging
// action, through the service's entry method. Play Services are absent here, so HMS is the push channel; the
// sign-in captcha push is read only from the FCM service, so it comes through FCM.
package standin.host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class PushDelivery {
    private static final String MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    private static final String FCM_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private PushDelivery() {
    }

    /** Delivers a message with the data payload and, when title isn't null, a notification payload. */
    public static void deliver(Map<String, String> data, String title, String body) throws Exception {
        HmsMessageService service = Robolectric.buildService(declared(MESSAGING_EVENT, HmsMessageService.class)).create().get();
        service.onMessageReceived(new RemoteMessage("standin-push", data, title == null ? null : new RemoteMessage.Notification(title, body)));
    }

    /** Delivers a data message through FCM. */
    public static void deliverFirebase(Map<String, String> data) throws Exception {
        FirebaseMessagingService service = Robolectric.buildService(declared(FCM_MESSAGING_EVENT, FirebaseMessagingService.class)).create().get();
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("standin-push").setData(data).build());
    }

    private static <T> Class<? extends T> declared(String action, Class<T> base) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0);
        if (info == null) throw new IllegalStateException("the manifest declares no service for " + action);
        return Class.forName(info.serviceInfo.name).asSubclass(base);
    }
}
