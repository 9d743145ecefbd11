/*
 * Tests renting a scooter by scanning its QR code, with the remote-config value
 * "qrFeatureAvailable" published before each test and withdrawn after it. The single test scans
 * "S-0501" and expects the map to start PinActivity with the lock PIN "2580" while the order is
 * already in Inspect. It then closes the PIN screen with RESULT_OK, accepts the condition and
 * picks the first rate through InspectAndStartTest.shown, until the order reaches Drive.
 */
package online.lanvavex.app.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Activities.QrActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.map.StandinMap;
import online.lanvavex.app.presentation.activity.PinActivity;
import online.lanvavex.app.presentation.di.Injector;
import standin.host.ShadowBarcodeScannerView;

/** The map's QR button scans a scooter's code; the server hands it over for inspection, the lock PIN shows, and the inspected scooter's rent starts. */
@RunWith(RobolectricTestRunner.class)
public class RentByQrTest extends StandinBackendTest {

    @Before
    public void publishTheQrFeature() {
        // Published before the map starts, so the app finds the value when it reads
        // AGConnectConfig.
        AGConnectConfig.publish("qrFeatureAvailable", true);
    }

    @After
    public void unpublishTheQrFeature() {
        // Publishing null afterwards keeps the value from staying set for later tests in the same
        // sandbox.
        AGConnectConfig.publish("qrFeatureAvailable", null);
    }

    @Test
    public void aScannedScooterCodeStartsItsInspectionAndShowsTheLockPin() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, "+7 900 000-00-01");

        StandinMap.of((MapActivity) map);
        map.findViewById(R.id.qr_fab2).performClick();
        ShadowActivity.IntentForResult scan = StandinBackend.awaitStarted(map, QrActivity.class);
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, scan.intent).setup().get();
        ShadowBarcodeScannerView.scan("S-0501");
        // The scanner's result is not delivered automatically, so it is handed to the map by hand.
        shadowOf(map).receiveResult(scan.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());

        ShadowActivity.IntentForResult pin = StandinBackend.awaitStarted(map, PinActivity.class);
        assertNotNull("no lock PIN screen", pin);
        // The lock PIN reaches PinActivity as the PIN_ARG extra of the starting intent.
        assertEquals("2580", pin.intent.getStringExtra(PinActivity.PIN_ARG));
        SessionRepository session = Injector.getInstance().provideSessionComponent().getSessionRepository();
        // The scan alone already moves the order into Inspect, before the PIN screen is answered.
        assertEquals(OrderState.Inspect, session.getOrderState());
        // Answers the PIN screen with RESULT_OK and no data, after which the map is expected to
        // show the condition screen.
        shadowOf(map).receiveResult(pin.intent, Activity.RESULT_OK, null);
        InspectAndStartTest.shown(map, "inspectCondition").findViewById(R.id.button_inspect_ok).performClick();
        ListView rates = InspectAndStartTest.shown(map, "RateSelectDialogFragmentTag").findViewById(R.id.listRates);
        // The adapter may still be null before the rates load, so it is checked first. Unlike
        // InspectAndStartTest, any non-zero count is accepted here.
        assertTrue(StandinBackend.runUntil(() -> rates.getAdapter() != null && rates.getAdapter().getCount() > 0));
        rates.performItemClick(rates.getAdapter().getView(0, null, rates), 0, 0);
        assertTrue(StandinBackend.runUntil(() -> session.getOrderState() == OrderState.Drive));
    }
}
