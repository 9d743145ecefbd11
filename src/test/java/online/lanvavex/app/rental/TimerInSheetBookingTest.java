/*
 * Runs every test with TimerInSheetBuild, a Resources shadow that passes
 * R.bool.use_timer_inside_sheet to BrandBuild. The test books a car, opens its inspection,
 * refreshes the map, accepts the condition and then cancels at the rate list, which leaves no
 * order state. It then books the same car again from the map, moves the server clock on ten
 * minutes, refreshes, and expects the bookTime text on the bookState card to show 04 or 05
 * minutes.
 */
package online.lanvavex.app.rental;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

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
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.map.StandinMap;

/** In the build that counts the free booking time down on the car's card, a booking shows its free time left there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimerInSheetBookingTest.TimerInSheetBuild.class)
public class TimerInSheetBookingTest extends StandinBackendTest {

    /** The brand build with use_timer_inside_sheet. */
    @Implements(Resources.class)
    public static class TimerInSheetBuild extends BrandBuild {
        public TimerInSheetBuild() {
            super(R.bool.use_timer_inside_sheet);
        }
    }

    @Test
    public void aBookingAfterACancelledInspectionCountsItsFreeTimeDownOnTheCard() throws Exception {
        Activity map = BookingTest.bookFromTheCard(server, "+7 900 000-00-02", 55.0412, 82.9345);
        View inspection = InspectAndStartTest.inspect(map);
        // The map's refresh button reads the order during its free inspection.
        map.findViewById(R.id.mapRefresh).performClick();
        // Waits for the refresh button to be enabled again, meaning the refresh has completed,
        // before the inspection goes on.
        assertTrue(StandinBackend.runUntil(map.findViewById(R.id.mapRefresh)::isEnabled));
        inspection.findViewById(R.id.button_inspect_ok).performClick();
        InspectAndStartTest.shown(map, "RateSelectDialogFragmentTag").findViewById(R.id.buttonCancel).performClick();
        // Confirming the cancel at the rate list ends the order, and the next line waits for its
        // state to become null.
        InspectAndStartTest.shown(map, "cancelConfirmation").findViewById(R.id.dialog_ok).performClick();
        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == null));

        // Taps the car at the same coordinates where it was booked the first time.
        StandinMap.tapCar((MapActivity) map, 55.0412, 82.9345);
        assertTrue(StandinBackend.runUntil(map.findViewById(R.id.functionalButton)::isShown));
        map.findViewById(R.id.functionalButton).performClick();
        BookingTest.confirm(map);
        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == OrderState.Book
                && map.findViewById(R.id.mapRefresh).isEnabled()));
        // Ten of the fifteen free minutes pass; the card then shows about five left.
        server.advanceClock(10 * 60);
        // A refresh after moving the clock makes the app read the order again, so the card's
        // countdown reflects the ten minutes.
        map.findViewById(R.id.mapRefresh).performClick();
        TextView left = map.findViewById(R.id.bookState).findViewById(R.id.bookTime);
        // The pattern accepts 04 or 05 minutes: 15 minus 10 leaves 5, or just under 5 once a few
        // seconds have passed. The poll's result is not asserted; the next line fails with the
        // text actually shown.
        StandinBackend.runUntil(() -> left.getText().toString().matches("0[45] : \\d\\d"));
        assertTrue(left.getText().toString(), left.getText().toString().matches("0[45] : \\d\\d"));
    }
}
