/*
 * Tests the scan button on the map of the mangoo brand build, which the MangooBuild Resources
 * shadow selects for the whole class through @Config. The `scan` helper waits for the button,
 * clicks it, builds the QrActivity from the intent the map started, feeds the code through
 * ShadowBarcodeScannerView and hands the scanner's result back to the map. One test expects the
 * scanned code to put the session into Inspect on car "101". The other expects the server's
 * "Unknown QR code" message as the latest toast.
 */
package online.lanvavex.app.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Activities.QrActivity;
import online.lanvavex.app.BrandBuild;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.map.StandinMap;
import online.lanvavex.app.presentation.di.Injector;
import standin.host.ShadowBarcodeScannerView;

/** In the mangoo build, the map's scan button, shown while there is no order, sends the scanned code as a link command; an accepted car code reloads the map with the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrLinkCommandTest.MangooBuild.class)
public class QrLinkCommandTest extends StandinBackendTest {

    /** The mangoo brand build. */
    @Implements(Resources.class)
    public static class MangooBuild extends BrandBuild {
        public MangooBuild() {
            super(R.bool.mangoo);
        }
    }

    private static void scan(Activity map, String code) throws Exception {
        // The button's visibility is polled first, since it need not be visible as soon as the map
        // starts.
        assertTrue(StandinBackend.runUntil(() -> map.findViewById(R.id.mapQrButton).getVisibility() == View.VISIBLE));
        map.findViewById(R.id.mapQrButton).performClick();
        ShadowActivity.IntentForResult scan = StandinBackend.awaitStarted(map, QrActivity.class);
        // If awaitStarted returns null, this assertion names the missing scanner instead of
        // failing later on `scan.intent`.
        assertNotNull("no scanner", scan);
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, scan.intent).setup().get();
        ShadowBarcodeScannerView.scan(code);
        // Robolectric does not deliver the scanner's result on its own, so its code and intent are
        // passed to the map by hand.
        shadowOf(map).receiveResult(scan.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    @Test
    public void anAcceptedCarCodeReloadsTheMapWithItsOrder() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-02");
        StandinMap.of(map);

        scan(map, "A101AA154");

        // The order state arrives asynchronously after the map sends the scanned code, so it is
        // polled rather than read once.
        assertTrue(StandinBackend.runUntil(() ->
                Injector.getInstance().provideSessionComponent().getSessionRepository().getOrderState() == OrderState.Inspect));
        assertEquals("101", Injector.getInstance().provideSessionComponent().getSessionRepository().car().getId());
    }

    @Test
    public void anUnknownCodeShowsTheServersMessage() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-02");
        StandinMap.of(map);

        scan(map, "NO-SUCH-DOCK");

        // The toast appears only after the server answers, so the latest toast text is polled
        // until it matches.
        assertTrue(StandinBackend.runUntil(() -> "Unknown QR code".equals(ShadowToast.getTextOfLatestToast())));
    }
}
