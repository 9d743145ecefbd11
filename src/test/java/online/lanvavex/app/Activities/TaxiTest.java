/*
 * Grants location and gives the GPS provider a last known fix far from the seeded cars, then signs
 * in and advances the main looper a minute so the map's timer runs. Once the taxi card shows, each
 * of its two buttons is pressed. Each press must start an intent for a store details URI, since
 * neither app is installed under Robolectric.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;

/** With no car within 50 km the map offers a taxi and the all-car-sharing app; neither is installed, so their store pages open. */
@RunWith(RobolectricTestRunner.class)
public class TaxiTest extends StandinBackendTest {

    @Test
    public void farFromTheCarsTheMapOffersATaxi() throws Exception {
        // The phone is in Moscow; the cars are in Novosibirsk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location moscow = new Location(LocationManager.GPS_PROVIDER);
        moscow.setLatitude(55.75);
        moscow.setLongitude(37.62);
        moscow.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is set before the map starts, so its first read of the last known location
        // already sees it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, moscow);

        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        // idleFor advances Robolectric's clock by a minute and runs the delayed tasks due in that
        // span without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the map's periodic refresh
        View taxi = map.findViewById(R.id.taxi_call_card);
        assertTrue(StandinBackend.runUntil(() -> taxi.getVisibility() == View.VISIBLE));

        map.findViewById(R.id.taxi_button).performClick();
        // getNextStartedActivity removes the intent from the queue, so the second check reads the
        // intent from the second press.
        Intent store = shadowOf(map).getNextStartedActivity();
        assertEquals("market://details?id=com.taxsee.taxsee", store.getDataString());
        map.findViewById(R.id.all_carsharing_button).performClick();
        assertEquals("market://details?id=ru.slobodchikov.allcarsharing", shadowOf(map).getNextStartedActivity().getDataString());
    }
}
