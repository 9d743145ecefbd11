// Stand-in for the device's push delivery (HMS Push Kit's host side, not the real one): builds the message and
// hands it to the app's own messaging service, the one that the manifest declares for the messaging action,
// through the service's entry method. Play Services are absent here, so HMS is the push channel.
package standin.host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class PushDelivery {
    private static final String MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    private PushDelivery() {
    }

    /** Delivers a message with the data payload and, when title isn't null, a notification payload. */
    public static void deliver(Map<String, String> data, String title, String body) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(new Intent(MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
        if (info == null) throw new IllegalStateException("the manifest declares no service for " + MESSAGING_EVENT);
        Class<? extends HmsMessageService> type = Class.forName(info.serviceInfo.name).asSubclass(HmsMessageService.class);
        HmsMessageService service = Robolectric.buildService(type).create().get();
        service.onMessageReceived(new RemoteMessage("standin-push", data, title == null ? null : new RemoteMessage.Notification(title, body)));
    }
}
