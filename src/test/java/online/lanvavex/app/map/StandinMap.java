package online.lanvavex.app.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.widgets.map.googleMapbox.GoogleMapView;
import online.lanvavex.app.widgets.map.googleMapbox.google.factory.GoogleMapWrapper;

/** The map of MapActivity (the Google Maps stand-in) and a user's taps on it. */
public final class StandinMap {
    private StandinMap() {
    }

    /** The map, once MapActivity has it. */
    public static GoogleMap of(MapActivity map) throws InterruptedException {
        assertTrue(StandinBackend.runUntil(map.mMapViewWidget::isMapReady));
        return ((GoogleMapWrapper) ((GoogleMapView) map.mMapViewWidget).getMap()).getMap();
    }

    /** Waits for a marker at the place (markers move into place in short animations) and returns it. */
    public static Marker markerAt(GoogleMap googleMap, double lat, double lon) throws InterruptedException {
        AtomicReference<Marker> found = new AtomicReference<>();
        assertTrue("no marker at " + lat + "," + lon, StandinBackend.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            googleMap.getMarkers().stream().filter(m -> m.getPosition().equals(new LatLng(lat, lon))).findFirst().ifPresent(found::set);
            return found.get() != null;
        }));
        return found.get();
    }

    /** Taps the car's marker, then lets the car card open (it opens 200 ms after the selection). */
    public static void tapCar(MapActivity map, double lat, double lon) throws InterruptedException {
        GoogleMap googleMap = of(map);
        googleMap.performMarkerClick(markerAt(googleMap, lat, lon));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
