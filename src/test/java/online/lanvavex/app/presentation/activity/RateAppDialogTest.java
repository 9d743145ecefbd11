/*
 * Makes the rate-app request due with the next order, signs in, and books a car straight through
 * the server. It then lets the map refresh, cancels the booking and confirms the dialog. On the
 * order-complete report it gives five stars and presses the positive button. It checks that a
 * market URI for the app's own package is started, that settings record the app as rated, and that
 * the report finishes.
 */
package online.lanvavex.app.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Activities.OrderCompleteActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.di.Injector;

/** The report after an order asks, every few orders, to rate the app; a high rating opens the app's store page. */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest extends StandinBackendTest {

    @Test
    public void aHighRatingOpensTheStorePage() throws Exception {
        // Settings are read again after the flow; the same repository instance answers isAppRated.
        UserSettingsRepository settings = Injector.getInstance().provideApplicationComponent().getUserSettingsRepository();
        settings.setNextRateAppRequestIn(1); // the request is due with this order
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        StandinBackend.fetch(server, "POST", "/api/book/101?carId=101"); // Anna booked a car
        // The booking was made outside the UI, so the map only learns of it when the looper clock
        // moves past its delayed task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the map's periodic refresh

        View cancel = map.findViewById(R.id.finishOrCancelButton); // she cancels the booking, which ends the order
        // Requires a click listener as well as visibility; clicking before the listener is
        // attached would do nothing.
        assertTrue(StandinBackend.runUntil(() -> cancel.getVisibility() == View.VISIBLE && cancel.hasOnClickListeners()));
        cancel.performClick();
        // The confirmation dialog is found by its tag, and its OK button ends the order.
        assertTrue(StandinBackend.runUntil(() -> map.getSupportFragmentManager().findFragmentByTag("DialogFragment") != null));
        ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("DialogFragment")).getDialog().findViewById(R.id.dialog_ok).performClick();
        OrderCompleteActivity report = (OrderCompleteActivity) StandinBackend.startNext(map);

        // The dialog is shown asynchronously, so the lookup is polled before the cast on the next
        // line.
        assertTrue(StandinBackend.runUntil(() -> report.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG) != null));
        DialogFragment rate = (DialogFragment) report.getSupportFragmentManager().findFragmentByTag(RateAppDialog.TAG);
        ((RatingBar) rate.getDialog().findViewById(R.id.rating_bar)).setRating(5);
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive click posted, so the store intent is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + report.getPackageName(), shadowOf(report).getNextStartedActivity().getDataString());
        assertTrue(settings.isAppRated());
        assertTrue(report.isFinishing());
    }
}
