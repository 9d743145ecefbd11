/*
 * Checks the car card that a marker tap opens: the selected car's id, the card's texts, and that a
 * scooter's per-minute price does not carry over to a car tapped next. texts flattens every
 * TextView under the card into one pipe-separated string, in depth-first order, so the assertions
 * can match sequences such as the model followed by the charge.
 */
package online.lanvavex.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;

/** A tap on a car's marker opens the car card for that car. */
@RunWith(RobolectricTestRunner.class)
public class SelectCarTest extends StandinBackendTest {

    @Test
    public void tapOnCarMarkerShowsItsCard() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        assertNull("a card holder is told a card was added", map.getSupportFragmentManager().findFragmentByTag("resultDialog"));

        StandinMap.tapCar(map, 55.0412, 82.9345); // 102, Kia Rio B202BB154

        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, map.bottomSheetBehavior.getState());
        assertEquals("102", map.mapPresenter.getSelectedCar().getId());
        assertTrue(texts(map.carCardView), StandinBackend.runUntil(() -> {
            String card = texts(map.carCardView);
            // The plate's parts are separate text views, so they appear as B|202|BB|154 in the
            // flattened string.
            return card.startsWith("Kia Rio|40%|") && card.contains("|B|202|BB|154|");
        }));
    }

    @Test
    public void aCarCardAfterAScooterCardShowsNoScooterPrice() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        TextView minuteRate = map.carCardView.findViewById(R.id.minuteRate);

        StandinMap.tapCar(map, 55.0290, 82.9260); // 201, a scooter
        // The scooter's rate is awaited first, so that the second tap has a visible minuteRate to
        // hide.
        assertTrue(minuteRate.getText().toString(), StandinBackend.runUntil(() -> minuteRate.getVisibility() == View.VISIBLE
                && minuteRate.getText().toString().equals("50 ₽ Activation +\n6 ₽/min")));
        StandinMap.tapCar(map, 55.0412, 82.9345); // 102, Kia Rio
        // Passes only once the card shows the Kia Rio and minuteRate is GONE, so the scooter price
        // must have been cleared rather than left in place.
        assertTrue(StandinBackend.runUntil(() -> texts(map.carCardView).startsWith("Kia Rio|") && minuteRate.getVisibility() == View.GONE));
    }

    /**
     * A TextView gives its text plus a pipe, a ViewGroup joins its children's strings, and any
     * other view gives nothing; for example, views reading Kia Rio and 40% give Kia Rio|40%|.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
