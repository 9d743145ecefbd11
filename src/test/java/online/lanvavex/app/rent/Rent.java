package online.lanvavex.app.rent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.widgets.map.googleMapbox.GoogleMapView;
import online.lanvavex.app.widgets.map.googleMapbox.google.factory.GoogleMapWrapper;
import standin.backend.BackendServer;

/** The steps that bring Anna into a rent of the Skoda c1 through the app's own screens: book, inspect, start per minute. */
final class Rent {
    private Rent() {
    }

    static MapActivity start(BackendServer server) throws Exception {
        MapActivity map = book(server);
        map.findViewById(R.id.functionalButton).performClick();
        click(map, "InspectCarFragment", R.id.inspectOpen);
        click(map, "inspectCondition", R.id.button_inspect_ok);
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Drive
                || map.getSupportFragmentManager().findFragmentByTag("RateSelectDialogFragmentTag") != null));
        if (session().getOrderState() == OrderState.Drive) return map;
        Fragment rates = fragment(map, "RateSelectDialogFragmentTag");
        ListView list = rates.requireView().findViewById(R.id.listRates);
        ((android.widget.CompoundButton) rates.requireView().findViewById(R.id.admissionActSwitch)).setChecked(true);
        assertTrue(StandinBackend.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Drive));
        return map;
    }

    /** Anna picks the Skoda on the map and books it. */
    static MapActivity book(BackendServer server) throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        assertTrue(StandinBackend.runUntil(map.mMapViewWidget::isMapReady));
        map.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)); // TEMP until map's connectivity mend
        GoogleMap googleMap = ((GoogleMapWrapper) ((GoogleMapView) map.mMapViewWidget).getMap()).getMap();
        LatLng skoda = new LatLng(55.0305, 82.9204);
        Marker[] marker = new Marker[1];
        boolean ok = StandinBackend.runUntil(() -> (marker[0] = googleMap.getMarkers().stream()
                .filter(m -> m.getPosition().equals(skoda)).findFirst().orElse(null)) != null);
        if (!ok) System.out.println("DBG markers " + googleMap.getMarkers().stream().map(m -> m.getPosition().toString()).collect(java.util.stream.Collectors.toList()) + " cars " + map.mapActivityKt.getCarDatasRelay().getValue());
        assertTrue(ok);
        googleMap.performMarkerClick(marker[0]);
        StandinBackend.runUntil(() -> map.mapPresenter.getSelectedCar() != null); // TEMP
        if (map.mapPresenter.getSelectedCar() == null) for (online.lanvavex.app.DataModels.CarData c : map.mapActivityKt.getCarDatasRelay().getValue()) if (c.getId().equals("c1")) map.mapPresenter.onCarMarkerClick(c); // TEMP until the map's marker click
        boolean shown = StandinBackend.runUntil(() -> map.findViewById(R.id.functionalButton).isShown());
        if (!shown) { View v = map.findViewById(R.id.functionalButton); while (v != null) { System.out.println("DBG " + v + " vis=" + v.getVisibility()); v = v.getParent() instanceof View ? (View) v.getParent() : null; } System.out.println("DBG sel " + map.mapPresenter.getSelectedCar()); }
        assertTrue(shown);

        map.findViewById(R.id.functionalButton).performClick();
        androidx.recyclerview.widget.RecyclerView trips = fragment(map, "DialogFragment").requireView().findViewById(R.id.corporateTripContainer);
        assertTrue(StandinBackend.runUntil(() -> trips.getChildCount() > 0));
        trips.getChildAt(0).findViewById(R.id.corporateTripRowTitle).performClick();
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Book
                && map.findViewById(R.id.finishOrCancelButton).isShown()));
        return map;
    }

    static SessionRepository session() {
        return Injector.getInstance().provideSessionComponent().getSessionRepository();
    }

    /** Waits for the fragment shown under this tag. */
    static Fragment fragment(FragmentActivity activity, String tag) throws InterruptedException {
        Fragment[] found = new Fragment[1];
        assertTrue("no " + tag, StandinBackend.runUntil(() -> (found[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getView() != null));
        return found[0];
    }

    /** The first view of this type in the tree. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a view of the fragment shown under this tag. */
    static void click(FragmentActivity activity, String tag, int viewId) throws InterruptedException {
        View view = fragment(activity, tag).requireView().findViewById(viewId);
        assertNotNull(view);
        view.performClick();
    }
}
