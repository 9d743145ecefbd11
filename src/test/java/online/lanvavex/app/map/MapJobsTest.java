/*
 * Exercises map screen features end to end. Before each test, a fresh signed-in MapActivity is
 * created and its Google map is reached through StandinMap. Each test clicks through the UI and
 * advances the main Looper's clock with idle or idleFor, so that posted timers, refreshes and
 * marker animations run. Results are read from markers and the camera, from the intents the
 * activity starts, and from the backend server. withText finds a view by its exact text. The city
 * test republishes the locations configuration and restores the city and base url in a finally
 * block.
 */
package online.lanvavex.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.DataModels.CarBookingResponseData;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DevConfig;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.widgets.CarCard.RatesAdapter;

/** The map jobs, each from the program's start, signed in as Anna. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends StandinBackendTest {
    /**
     * Set anew in signIn before each test; aCityMarkerSwitchesTheCity replaces it with the map
     * reached by a new start.
     */
    private MapActivity map;

    @Before
    public void signIn() throws Exception {
        map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
    }

    /** Car markers and the zones show; the refresh every 60 s takes a car that was booked off the map. */
    @Test
    public void carsAndZonesShowAndRefreshEveryMinute() throws Exception {
        GoogleMap googleMap = StandinMap.of(map);
        // Each pair is the position of a car the test expects on the map; markerAt fails the test
        // if any of them is missing after polling.
        for (double[] car : new double[][]{{55.0305, 82.9204}, {55.0412, 82.9345}, {55.0228, 82.9101}, {55.035, 82.905}, {55.029, 82.926}}) {
            StandinMap.markerAt(googleMap, car[0], car[1]);
        }
        // the rent-end zone has the forbidden zone cut out of it
        assertTrue(googleMap.getPolygons().stream().anyMatch(p -> p.getHoles().size() == 1));

        AtomicReference<Object> booked = new AtomicReference<>();
        RestApi restApi = Injector.getInstance().provideConfigComponent().getBackendService();
        // Books car 103 through RestApi directly rather than the UI, so that the next periodic
        // refresh should drop it. The callback stores either the response or the error message, so
        // the wait below ends in both cases.
        restApi.bookCar("103", "0123456789abcdef", "Android", null, null, null, new RestApi.ResponseCallback<CarBookingResponseData>() {
            public void onSuccess(CarBookingResponseData value) { booked.set(value); }

            public void onDataNotAvailable(int code, String message) { booked.set(message); }
        });
        assertTrue(StandinBackend.runUntil(() -> booked.get() != null));
        // Advancing the looper clock by 61 seconds passes the one-minute refresh interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        LatLng passat = new LatLng(55.0228, 82.9101);
        // Polled in 100 ms steps of looper time so that the refresh response and the marker
        // animations can finish before the check.
        assertTrue(StandinBackend.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return googleMap.getMarkers().stream().noneMatch(m -> m.getPosition().equals(passat));
        }));
    }

    /** The card's "Get directions" offers the navigators a route to the car. */
    @Test
    public void directionsToSelectedCarOpenNavigatorChooser() throws Exception {
        StandinMap.tapCar(map, 55.0412, 82.9345);

        // Climbs from the matching text view to its nearest ancestor that has a click listener,
        // because the label itself may not be the clickable view.
        View directions = withText(map.carCardView, "Get directions");
        while (!directions.hasOnClickListeners()) directions = (View) directions.getParent();
        directions.performClick();

        // The maps intent arrives wrapped in a chooser, so the destination is read from
        // EXTRA_INTENT; daddr carries the tapped car's coordinates.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent maps = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://maps.google.com/maps?daddr=55.0412,82.9345", maps.getDataString());
    }

    /** The fuel station button shows the stations; a tap opens its sheet, whose route goes to it. */
    @Test
    public void fuelStationMarkerOpensSheetWithRoute() throws Exception {
        GoogleMap googleMap = StandinMap.of(map);
        View button = map.findViewById(R.id.button_fuelstation);
        // runUntil keeps the looper running until the button has become visible, and only then is
        // it clicked.
        assertTrue(StandinBackend.runUntil(() -> button.getVisibility() == View.VISIBLE));
        button.performClick();

        googleMap.performMarkerClick(StandinMap.markerAt(googleMap, 55.025, 82.94));
        // 300 ms of looper time lets the bottom sheet leave STATE_HIDDEN before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(map._BottomSheetFuelStation).getState());
        assertEquals("12 Harbour Road", ((TextView) withText(map._BottomSheetFuelStation, "12 Harbour Road")).getText().toString());
        map._BottomSheetFuelStation.findViewById(R.id.build_route_fuel_btn).performClick();
        Intent maps = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://maps.google.com/maps?daddr=55.025,82.94", maps.getDataString());
    }

    /** The my-location button centres the map on the device's location. */
    @Test
    public void myLocationButtonCentresMapOnLocation() throws Exception {
        GoogleMap googleMap = StandinMap.of(map);
        StandinMap.markerAt(googleMap, 55.0305, 82.9204);
        // The permissions, the enabled GPS provider and the fix are set after the map is ready, so
        // the button click is what turns on my-location and picks up this point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.033);
        here.setLongitude(82.915);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        map.mMyLocationButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(googleMap.isMyLocationEnabled());
        assertEquals(new LatLng(55.033, 82.915), googleMap.getCameraPosition().target);
        // A zoom of exactly 20 is expected after the button's camera move.
        assertEquals(20f, googleMap.getCameraPosition().zoom, 0f);
    }

    /** Unticking a model in the filter and pressing Show takes its cars off the map. */
    @Test
    public void filterHidesUntickedModel() throws Exception {
        GoogleMap googleMap = StandinMap.of(map);
        // Waiting for the Passat marker first proves it was on the map, so its absence later is
        // due to the filter.
        StandinMap.markerAt(googleMap, 55.0228, 82.9101);
        map.findViewById(R.id.button_filters).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View filter = ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("carFilter")).requireView();
        ListView list = filter.findViewById(R.id.carFilterList);
        // Each row is built with getView rather than taken from the ListView, which lets its
        // checkbox be clicked even when the row is not laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CarData) list.getAdapter().getItem(i)).getModel().equalsIgnoreCase("passat")) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.check_car_filter).performClick();
            }
        }
        filter.findViewById(R.id.carFilterShow).performClick();

        LatLng passat = new LatLng(55.0228, 82.9101);
        assertTrue(StandinBackend.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return googleMap.getMarkers().stream().noneMatch(m -> m.getPosition().equals(passat));
        }));
        // A car of another model is still shown, so the filter removed only the unticked model.
        StandinMap.markerAt(googleMap, 55.0412, 82.9345);
    }

    /** A tap on a rate pack on the car card opens the pack's rates page with the session. */
    @Test
    public void ratePackOnTheCardOpensItsRatesPage() throws Exception {
        StandinMap.tapCar(map, 55.0412, 82.9345);
        RecyclerView rates = map.findViewById(R.id.ratesBlock);
        AtomicReference<View> pack = new AtomicReference<>();
        // Scrolls to the first item of view type 1 so that the RecyclerView binds it, then keeps
        // the first bound RatePackViewHolder. Several polls may be needed because binding happens
        // on a later layout pass.
        assertTrue("no rate pack on the card", StandinBackend.runUntil(() -> {
            for (int i = 0; rates.getAdapter() != null && i < rates.getAdapter().getItemCount(); i++) {
                if (rates.getAdapter().getItemViewType(i) == 1 && pack.get() == null) rates.scrollToPosition(i);
                RecyclerView.ViewHolder row = rates.findViewHolderForAdapterPosition(i);
                if (row instanceof RatesAdapter.RatePackViewHolder && pack.get() == null) pack.set(row.itemView);
            }
            return pack.get() != null;
        }));
        pack.get().performClick();
        // The web dialog's url must carry the pack id p-hour and a session parameter; the page at
        // that url is then fetched from the server to check its text.
        assertTrue(StandinBackend.runUntil(() -> StandinBackend.webDialogUrl(map, "/api/rates/html?ratePackId=p-hour&sessid=") != null));
        assertTrue(StandinBackend.fetch(server, "GET", StandinBackend.webDialogUrl(map, "/api/rates/html")).contains("60 min included"));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly, or
     * null if there is none.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** With the cities shown on the map, a tap on another city's marker saves it and restarts the app on its backend. */
    @Test
    public void aCityMarkerSwitchesTheCity() throws Exception {
        String other = server.baseUrl() + "/brenholt";
        // Publishes two locations with showLocationsOnMap on. The test server serves both, with
        // brenholt under a sub-path, so the saved tech base url shows which city was chosen.
        AGConnectConfig.publish("locations", "{\"showLocationsOnMap\": true, \"locationsZoomLevelOnMap\": 20, \"countries\": [{\"id\": \"Russia\","
                + " \"name\": {\"en\": \"Russia\"}, \"locations\": ["
                + "{\"id\": \"velmora\", \"name\": {\"en\": \"Velmora\"}, \"lat\": 33000000, \"lon\": 49800000, \"url\": \"" + server.baseUrl() + "\"},"
                + "{\"id\": \"brenholt\", \"name\": {\"en\": \"Brenholt\"}, \"lat\": 33600000, \"lon\": 50400000, \"url\": \"" + other + "\"}]}]}");
        try {
            // A new start is needed so that loading reads the locations just published; the map
            // from signIn was built before them.
            map = (MapActivity) StandinBackend.startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());
            GoogleMap googleMap = StandinMap.of(map);
            // The marker at this point is expected to be brenholt's, as the assertions below
            // check.
            googleMap.performMarkerClick(StandinMap.markerAt(googleMap, 56.0, 84.0));

            Intent next = StandinBackend.awaitNextStartedActivity(map);
            assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("brenholt", Preferences.INSTANCE.getCity());
            assertEquals(other, Injector.getInstance().provideApplicationComponent().getUserSettingsRepository().getTechBaseUrl());
        } finally {
            AGConnectConfig.publish("locations", null);
            Preferences.INSTANCE.setCity("");
            DevConfig.baseUrl = "";
        }
    }
}
