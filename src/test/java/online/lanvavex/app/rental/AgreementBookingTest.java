/*
 * Runs the map under the use_dialog_with_agreement build and opens the reserve dialog through
 * BookingTest.pressReserve. The test checks that the fragment under the DialogFragment tag is a
 * DialogWithAgreement. It then recreates the map and checks that the new instance has no fragment
 * under that tag.
 */
package online.lanvavex.app.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.BrandBuild;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.widgets.DialogWithAgreement;

/** In the build that books through the dialog with the agreement, a map recreated while it shows drops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgreementBookingTest.AgreementBuild.class)
public class AgreementBookingTest extends StandinBackendTest {

    /** The brand build with use_dialog_with_agreement. */
    @Implements(Resources.class)
    public static class AgreementBuild extends BrandBuild {
        public AgreementBuild() {
            // A single resource id, applied to the whole class because @Config installs the
            // shadow.
            super(R.bool.use_dialog_with_agreement);
        }
    }

    @Test
    public void aRecreatedMapDropsTheBookingDialogWithTheAgreement() throws Exception {
        MapActivity map = (MapActivity) BookingTest.pressReserve(server, "+7 900 000-00-01", 55.0412, 82.9345);
        assertTrue(StandinBackend.runUntil(() -> map.getSupportFragmentManager().findFragmentByTag("DialogFragment") != null));
        // Compares the exact class, so a subclass of DialogWithAgreement would fail this check.
        assertEquals(DialogWithAgreement.class, map.getSupportFragmentManager().findFragmentByTag("DialogFragment").getClass());

        map.recreate();

        // Waits until the static mapActivity points at the recreated instance; idling the looper
        // next lets its fragment restoration finish.
        assertTrue(StandinBackend.runUntil(() -> MapActivity.mapActivity != map));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MapActivity.mapActivity.getSupportFragmentManager().findFragmentByTag("DialogFragment"));
    }
}
