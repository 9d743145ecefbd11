package online.lanvavex.app.data.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.jakewharton.rxrelay2.BehaviorRelay;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.data.push.huawei.LanvavexHuaweiPushService;
import standin.backend.BackendServer;
import standin.host.PushDelivery;

/** J9: a radar's "car found" push shows a notification that opens the app, and the map tells the user. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = StandinBackend.start();
    }

    @After
    public void stopServer() {
        // The relay keeps the last car for whoever subscribes next.
        LanvavexHuaweiPushService.Companion.setCarFoundRelay(BehaviorRelay.create());
        server.stop();
    }

    @Test
    public void aCarFoundPushNotifiesAndTheMapSaysSo() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, "+7 900 000-00-01");

        PushDelivery.deliver(Map.of("messageType", "Radar.CarFound", "carId", "1"), "Car found", "A car is near you");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Car found", shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(StandinBackend.runUntil(() -> map.getString(R.string.car_found_notification).equals(ShadowToast.getTextOfLatestToast())));
    }
}
