/*
 * Covers two tools. A technician locks a car from its card. Analytics events are sent to a
 * per-device test URL published through AGConnectConfig. The analytics test sets the private
 * static advertising id by reflection and publishes both the test URL and the matching id. The
 * @After method clears all three, so later tests in the same process do not run as the test
 * device.
 */
package online.lanvavex.app.account;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.AdvertisingIdStorage;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;

/** A technician controls a car from its card; analytics events reach the test URL for the test device. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends StandinBackendTest {

    @After
    public void unpublishTheTestDevice() throws Exception {
        AGConnectConfig.publish("testAnalyticsUrl", null);
        AGConnectConfig.publish("testAnalyticsAaid", null);
        advertisingId("");
    }

    @Test
    public void aTechnicianLocksACarFromItsCard() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-02");
        // Waits for the first car list to reach the relay; before that getValue has nothing to
        // search.
        assertTrue(StandinBackend.runUntil(() -> map.mapActivityKt.getCarDatasRelay().hasValue()));
        // get() throws if car 101 is not in the list.
        CarData car = map.mapActivityKt.getCarDatasRelay().getValue().stream().filter(c -> c.getId().equals("101")).findFirst().get();
        map.onNearCarClick(car);
        View panel = map.findViewById(R.id.technicianPanelDirectControls);
        // The direct-control panel becomes visible only after the card has opened, so the lock
        // button is clicked after this wait.
        assertTrue(StandinBackend.runUntil(() -> panel.getVisibility() == View.VISIBLE));
        map.findViewById(R.id.technicianLock).performClick();

        // The toast must name the car by its plate and report the lock command as done, with its
        // locked state.
        assertTrue(StandinBackend.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Car A101AA154: lock done")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked true"));
    }

    @Test
    public void anEventOfTheTestDeviceIsSentToTheTestUrl() throws Exception {
        // The device id and the published test id are set to the same value, which makes this run
        // the test device.
        advertisingId("aaid-test-1");
        AGConnectConfig.publish("testAnalyticsUrl", server.baseUrl() + "/analytics/test");
        AGConnectConfig.publish("testAnalyticsAaid", "aaid-test-1");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The loading screen leads to the SMS sign-in screen, and submitting there produces the
        // phone-sent event.
        StandinBackend.startNext(loading).findViewById(R.id.submitButton).performClick();

        assertTrue(StandinBackend.runUntil(() -> {
            // fetch throws a checked IOException, which the runUntil lambda cannot throw, so it is
            // rethrown unchecked.
            try {
                return StandinBackend.fetch(server, "GET", "/analytics/test").contains("signin_phone_sent");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        assertTrue(StandinBackend.fetch(server, "GET", "/analytics/test").contains("aaid-test-1"));
    }

    /** The device's advertising id, which Google Play services would give. */
    private static void advertisingId(String id) throws Exception {
        Field field = AdvertisingIdStorage.class.getDeclaredField("sAdvertisingId");
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, id);
    }
}
