/*
 * Both tests sign in, start the map from the launcher and poll until a web page dialog with a view
 * is attached. The first presses Agree and checks that the dialog leaves and that the preference
 * holds the agreement URL. The second recreates the map and checks that the new instance holds
 * exactly one such dialog, loading the same document.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.WebPageDialog.WebPageDialogFragment;

/** The map shows the branding's licence agreement until it is accepted; Agree stores the accepted URL. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAgreementTest extends StandinBackendTest {

    @Test
    public void theMapAsksForTheLicenceAgreementAndAgreeStoresIt() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        assertTrue("no licence agreement", StandinBackend.runUntil(() -> agreement(map) != null));
        WebPageDialogFragment agreement = agreement(map);

        agreement.requireView().findViewById(R.id.btnAgree).performClick();
        // The result of this wait is not asserted; the assertFalse below reports a dialog still
        // attached after 15 s.
        StandinBackend.runUntil(() -> !agreement.isAdded());

        assertFalse(agreement.isAdded());
        // The stored value is the agreement's full URL on the backend, so the expected string is
        // built from server.baseUrl().
        assertEquals(server.baseUrl() + "/Content/docs/pdf/eula.pdf",
                map.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("use_agreement", ""));
    }

    @Test
    public void aRecreatedMapAsksForTheAgreementOnlyThroughANewDialog() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        assertTrue("no licence agreement", StandinBackend.runUntil(() -> agreement(map) != null));

        map.recreate();

        // The static is read again on each poll, and waiting until it differs from the old map
        // makes the checks below run on the recreated instance.
        assertTrue(StandinBackend.runUntil(() -> MapActivity.mapActivity != map && agreement(MapActivity.mapActivity) != null));
        // A count of one catches a restored dialog shown alongside a newly added one.
        assertEquals(1, MapActivity.mapActivity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebPageDialogFragment).count());
        assertEquals(server.baseUrl() + "/Content/docs/pdf/eula.pdf", StandinBackend.webDialogUrl(MapActivity.mapActivity, "eula"));
    }

    /**
     * Returns the first WebPageDialogFragment whose view exists, or null. Requiring a view skips a
     * fragment that is added but not yet created, so callers can reach its buttons.
     */
    private static WebPageDialogFragment agreement(Activity map) {
        for (Fragment f : ((FragmentActivity) map).getSupportFragmentManager().getFragments()) {
            if (f instanceof WebPageDialogFragment && f.getView() != null) return (WebPageDialogFragment) f;
        }
        return null;
    }
}
