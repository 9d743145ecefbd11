/*
 * Drives the region choice that LoadingActivity makes on start. The remote configuration publishes
 * one country with a single location, velmora, whose url is the test server. Before each test,
 * tech mode is switched off and the config component is dropped. After each test, the published
 * value, the static base url, the region flag and the saved city are reset so that later tests
 * start unconfigured. Three paths are covered: picking from the list, confirming the city a
 * location fix matched, and falling back to the list when the fix matches no location.
 */
package online.lanvavex.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Constants;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;
import online.lanvavex.app.presentation.di.Injector;

/**
 * The remote configuration asks for a region on start; the one picked from the list, or the one found by the
 * device's location and confirmed, is the backend that loading goes on with.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionSelectionTest extends StandinBackendTest {

    @Before
    public void publishTheRegions() {
        // Out of tech mode, the backend is the remote configuration's, until a region names another.
        Injector.getInstance().provideApplicationComponent().getUserSettingsRepository().setIsTechModeEnabled(false);
        // Dropped before the regions are published, so a config component left over from an
        // earlier test is not reused on this start.
        Injector.getInstance().destroyConfigComponent();
        AGConnectConfig.publish("locations", "{\"selectOnStart\": true, \"countries\": [{\"id\": \"Russia\", \"name\": {\"en\": \"Russia\"},"
                + " \"locations\": [{\"id\": \"velmora\", \"name\": {\"en\": \"Velmora\"}, \"lat\": 33018300, \"lon\": 49752240, \"radius\": 20000,"
                + " \"url\": \"" + server.baseUrl() + "\"}]}]}");
    }

    @After
    public void forgetTheRegion() {
        // These values outlive the test, so without this reset a picked region would carry into
        // the next test's start.
        AGConnectConfig.publish("locations", null);
        Constants.baseUrl = "";
        Constants.isUseRegionSelection = false;
        Preferences.INSTANCE.setCity("");
    }

    @Test
    public void theRegionPickedOnStartIsTheBackendThatLoadingUses() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        // Waits until row 1 is bound, because findViewHolderForAdapterPosition returns null for a
        // row the RecyclerView has not laid out yet.
        assertTrue("no region list", StandinBackend.runUntil(() -> regionList(loading) != null
                && regionList(loading).findViewHolderForAdapterPosition(1) != null));
        RecyclerView list = regionList(loading);
        // One published location gives two items, and position 1 is the one clicked as the region.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent next = StandinBackend.awaitNextStartedActivity(loading);
        assertNotNull("loading did not go on after the region was picked", next);
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("velmora", Preferences.INSTANCE.getCity());
        // The config repository must now point at the picked location's url, which shows that
        // loading goes on with that backend.
        assertEquals(server.baseUrl(), Injector.getInstance().provideConfigComponent().getConfigRepository().getBaseUrl());
    }

    @Test
    public void theCityFoundByLocationIsConfirmedOnStart() throws Exception {
        // The test expects this point to match velmora, so a confirmation dialog tagged Location
        // is awaited rather than the list.
        LoadingActivity loading = startLocatedAt(55.04, 82.93);

        assertTrue("no city to confirm", StandinBackend.runUntil(() -> loading.getSupportFragmentManager().findFragmentByTag("Location") != null));
        DialogRegionSelection dialog = (DialogRegionSelection) loading.getSupportFragmentManager().findFragmentByTag("Location");
        // The dialog's second message line quotes the matched location's English name.
        assertEquals("\"Velmora\"", ((TextView) dialog.requireView().findViewById(R.id.dialog_message_2)).getText().toString());
        dialog.requireView().findViewById(R.id.dialog_ok).performClick();

        Intent next = StandinBackend.awaitNextStartedActivity(loading);
        assertNotNull(next);
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("velmora", Preferences.INSTANCE.getCity());
    }

    @Test
    public void aLocationInNoRegionOpensTheRegionList() throws Exception {
        // The test expects this point to lie in no published location, so no confirmation is
        // offered and the region list fragment appears.
        LoadingActivity loading = startLocatedAt(48.86, 2.35);

        assertTrue("no region list", StandinBackend.runUntil(() -> regionList(loading) != null));
    }

    /** Grants the location permission, puts the device at the given point and starts the app. */
    private static LoadingActivity startLocatedAt(double latitude, double longitude) {
        // The permission is granted before the activity is built, so that its start can read the
        // simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation gives the fix to the shadow LocationManager, which reports it as the
        // last known location and passes it to registered listeners.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /**
     * Returns the list from the first LocationFragment whose view exists, or null while there is
     * none yet, so that runUntil can poll it.
     */
    private static RecyclerView regionList(LoadingActivity loading) {
        for (Fragment f : loading.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocationFragment && f.getView() != null) return f.getView().findViewById(R.id.recyclerRegionSelectionFragment);
        }
        return null;
    }
}
