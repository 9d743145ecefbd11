/*
 * Shared test steps that take the map screen from sign-in to a booked or driving rent of car 101,
 * called by the rent test classes. book signs in, taps the car, picks the first trip row in the
 * booking dialog and waits for the Book state. start continues through the inspection screens,
 * picks the per-minute rate when the rate picker appears, and waits for Drive. Every step waits
 * through StandinBackend.runUntil and asserts, so a screen that never appears fails the test at
 * that step rather than later. The waits compare against the app's own SessionRepository, which
 * session() reads through the Injector.
 */
package online.lanvavex.app.rent;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.map.StandinMap;
import online.lanvavex.app.presentation.di.Injector;
import standin.backend.BackendServer;

/** The steps that bring Anna into a rent of the Skoda 101 through the app's own screens: book, inspect, start per minute. */
final class Rent {
    /**
     * Holds only static steps and is never instantiated.
     */
    private Rent() {
    }

    /**
     * Returns the map with the order in Drive and the refuel button on the card; the rate is
     * picked only if the server did not move the order straight into Drive.
     */
    static MapActivity start(BackendServer server) throws Exception {
        MapActivity map = book(server);
        map.findViewById(R.id.functionalButton).performClick();
        click(map, "InspectCarFragment", R.id.inspectOpen);
        click(map, "inspectCondition", R.id.button_inspect_ok);
        // Either outcome ends this wait: the order is already driving, or the rate picker is shown
        // and waiting for a choice.
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Drive
                || map.getSupportFragmentManager().findFragmentByTag("RateSelectDialogFragmentTag") != null));
        if (session().getOrderState() != OrderState.Drive) pickPerMinuteRate(map);
        // The card shows the rent once its button turns into the refuel button.
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Drive
                && map.getString(R.string.refuel).contentEquals(find(map.findViewById(R.id.currentOrderBlock), Button.class).getText())));
        return map;
    }

    /** Signs the act in the rate picker and starts with the per-minute rate. */
    static void pickPerMinuteRate(MapActivity map) throws InterruptedException {
        // fragment() waits until the picker has a view, so the requireView calls below do not
        // throw.
        Fragment rates = fragment(map, "RateSelectDialogFragmentTag");
        ListView list = rates.requireView().findViewById(R.id.listRates);
        ((android.widget.CompoundButton) rates.requireView().findViewById(R.id.admissionActSwitch)).setChecked(true);
        // The act switch is set before the rates load, and the wait requires at least one row
        // because the first row is clicked.
        assertTrue(StandinBackend.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        // The rate is chosen by position, so the adapter's order decides which rate the rent uses.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Anna picks the Skoda on the map and books it. */
    static MapActivity book(BackendServer server) throws Exception {
        // Every booking in these steps is made under this single signed-in account.
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        // Taps the map at the car's coordinates; the functional button shows once the car's card
        // opens.
        StandinMap.tapCar(map, 55.0305, 82.9204);
        assertTrue(StandinBackend.runUntil(() -> map.findViewById(R.id.functionalButton).isShown()));

        map.findViewById(R.id.functionalButton).performClick();
        // The booking dialog lists trips in a RecyclerView, and tapping the first row's title
        // books the car.
        androidx.recyclerview.widget.RecyclerView trips = fragment(map, "DialogFragment").requireView().findViewById(R.id.corporateTripContainer);
        assertTrue(StandinBackend.runUntil(() -> trips.getChildCount() > 0));
        trips.getChildAt(0).findViewById(R.id.corporateTripRowTitle).performClick();
        // Booked means both the app's order state and a shown cancel button on the card.
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Book
                && map.findViewById(R.id.finishOrCancelButton).isShown()));
        return map;
    }

    /**
     * Fetched from the injector on each call rather than held in a field.
     */
    static SessionRepository session() {
        return Injector.getInstance().provideSessionComponent().getSessionRepository();
    }

    /** Waits for the fragment shown under this tag. */
    static Fragment fragment(FragmentActivity activity, String tag) throws InterruptedException {
        // A one-element array lets the lambda store what it found, because locals captured by a
        // lambda must be effectively final.
        Fragment[] found = new Fragment[1];
        // Requires a view as well as the fragment, so callers can use requireView; the tag goes
        // into the failure message.
        assertTrue("no " + tag, StandinBackend.runUntil(() -> (found[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getView() != null));
        return found[0];
    }

    /** The first view of this type in the tree. */
    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, first the root and then each child in order, so the first match in
        // layout order wins; returns null if nothing matches.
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
        // The same array trick as in fragment(), holding the view found inside the lambda.
        View[] view = new View[1];
        assertTrue("no " + tag, StandinBackend.runUntil(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Keeps polling until the fragment, its view and the view with this id all exist.
            return shown != null && shown.getView() != null && (view[0] = shown.getView().findViewById(viewId)) != null;
        }));
        view[0].performClick();
    }
}
