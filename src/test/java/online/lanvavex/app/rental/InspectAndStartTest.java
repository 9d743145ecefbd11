/*
 * Books a car from the map, then drives its inspection through to either a started rent or an
 * ended booking, checking the results both on the session and on the `server` inherited from
 * StandinBackendTest. The static helpers build on each other: `shown` waits for a tagged
 * fragment's view, `inspect` waits for the Book state and opens the condition screen, and
 * `inspectAndAccept` accepts the condition and waits for the rate list. Other test classes in the
 * package reuse these helpers. The app answers asynchronously, so every step after a click polls
 * with StandinBackend.runUntil instead of reading the views at once.
 */
package online.lanvavex.app.rental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationTest;
import online.lanvavex.app.presentation.activity.chatRegistration.RegistrationCameraActivity;

/** The booked car (with the selfie) is inspected and its rent starts with the rate picked at the end of the inspection. */
@RunWith(RobolectricTestRunner.class)
public class InspectAndStartTest extends StandinBackendTest {

    /**
     * Polls until the activity's support fragment manager holds a fragment with this tag whose
     * view has been created, then returns that view. If runUntil gives up, the assertion fails
     * with "no <tag>". Only the activity's own manager is searched, so a fragment shown as a child
     * of another fragment is not found here.
     */
    static View shown(Activity map, String tag) throws Exception {
        // A one-element array lets the lambda store the fragment it found, because a local
        // variable captured by a lambda must be effectively final.
        Fragment[] f = new Fragment[1];
        assertTrue("no " + tag, StandinBackend.runUntil(() ->
                (f[0] = ((FragmentActivity) map).getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null));
        return f[0].getView();
    }

    /** Opens the booked car for inspection and returns the inspection screen. */
    static View inspect(Activity map) throws Exception {
        // Clicks wait until the session is in Book and the finish-or-cancel button is shown, so
        // they act on the booked car's card rather than on a screen that is still loading.
        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == OrderState.Book
                && map.findViewById(R.id.finishOrCancelButton).isShown()));
        map.findViewById(R.id.functionalButton).performClick();
        // In the selfie test, the same click first starts the camera; here the condition screen is
        // expected straight away.
        shown(map, "InspectCarFragment").findViewById(R.id.inspectOpen).performClick();
        return shown(map, "inspectCondition");
    }

    /** Accepts the inspected car's condition and returns the rate list shown then. */
    static ListView inspectAndAccept(Activity map) throws Exception {
        inspect(map).findViewById(R.id.button_inspect_ok).performClick();
        View rates = shown(map, "RateSelectDialogFragmentTag");
        ListView list = rates.findViewById(R.id.listRates);
        // Expects exactly five rate entries. With a different count, runUntil returns false and
        // the assertion fails.
        assertTrue(StandinBackend.runUntil(() -> list.getAdapter().getCount() == 5));
        return list;
    }

    @Test
    public void theSelfieOpensTheInspectionAndTheCarStartsItsRentWithThePerMinuteRate() throws Exception {
        // Phone 07 is the account that must take a selfie; the assertions below show the flag
        // cleared afterwards.
        Activity map = BookingTest.bookFromTheCard(server, "+7 900 000-00-07", 55.0412, 82.9345);
        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == OrderState.Book
                && map.findViewById(R.id.finishOrCancelButton).isShown()));
        map.findViewById(R.id.functionalButton).performClick();
        shown(map, "InspectCarFragment").findViewById(R.id.inspectOpen).performClick();
        // The inspection starts RegistrationCameraActivity for a result. The test builds that
        // activity itself from the captured intent.
        ShadowActivity.IntentForResult request = StandinBackend.awaitStarted(map, RegistrationCameraActivity.class);
        Activity camera = Robolectric.buildActivity(RegistrationCameraActivity.class, request.intent).setup().get();
        camera.findViewById(R.id.registrationCameraCapture).performClick();
        ChatRegistrationTest.cameraTakesPicture(camera.findViewById(R.id.registrationCameraView));
        // The footer check turning visible marks the capture as done, and only after that is OK
        // pressed.
        assertTrue(StandinBackend.runUntil(() -> camera.findViewById(R.id.registrationCameraFooterCheck).getVisibility() == View.VISIBLE));
        camera.findViewById(R.id.registrationCameraOk).performClick();
        // Robolectric does not pass a result between activities by itself, so the camera's result
        // code and intent are handed to the map here.
        shadowOf(map).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        shown(map, "inspectCondition").findViewById(R.id.button_inspect_ok).performClick();
        ListView rates = shown(map, "RateSelectDialogFragmentTag").findViewById(R.id.listRates);
        assertTrue(StandinBackend.runUntil(() -> rates.getAdapter().getCount() == 5));
        // The selfie is stored as one photo on car 102, and the user's askForSelfie flag is
        // cleared.
        assertEquals(1, server.car("102").get("photos").getAsInt());
        assertEquals(false, server.user("+7 900 000-00-07").get("askForSelfie").getAsBoolean());

        // Item 0 is the per-minute rate; the order's rate id "r-std" is checked once the state
        // reaches Drive.
        rates.performItemClick(rates.getAdapter().getView(0, null, rates), 0, 0);

        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == OrderState.Drive));
        assertEquals("r-std", BookingTest.session().getUserData().getOrder().getRateId());
    }

    @Test
    public void aRatePackPickedAtTheStartIsBoughtWithTheRent() throws Exception {
        Activity map = BookingTest.bookFromTheCard(server, "+7 900 000-00-02", 55.0412, 82.9345);
        ListView rates = inspectAndAccept(map);

        // Item 3 is a rate pack. Picking it opens a dialog tagged "CUSTOM DIALOG", and its OK
        // button confirms the pack, which is then checked as "p-hour".
        rates.performItemClick(rates.getAdapter().getView(3, null, rates), 3, 3);
        shown(map, "CUSTOM DIALOG").findViewById(R.id.dialog_ok).performClick();

        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == OrderState.Drive));
        assertEquals("p-hour", BookingTest.session().getUserData().getOrder().getRatePackId());
    }

    @Test
    public void aDirtyCarIsRejectedAndItsBookingEnds() throws Exception {
        Activity map = BookingTest.bookFromTheCard(server, "+7 900 000-00-02", 55.0412, 82.9345);
        inspect(map).findViewById(R.id.button_inspect_fail).performClick();

        View damage = shown(map, "existingDamageDialogFragment");
        // The checkbox is awaited before the cast, because the dialog's view may not hold it yet.
        assertTrue(StandinBackend.runUntil(() -> damage.findViewById(R.id.rejectCarDirty) != null));
        ((Checkable) damage.findViewById(R.id.rejectCarDirty)).setChecked(true);
        damage.findViewById(R.id.existingDamageNext).performClick();
        // After Next, the rate selection is a child fragment of the damage dialog, so `shown`
        // cannot find it. The child fragments are searched for a RateSelectDialogFragment that
        // already has a view.
        Fragment[] rates = new Fragment[1];
        assertTrue(StandinBackend.runUntil(() -> (rates[0] = ((FragmentActivity) map).getSupportFragmentManager()
                .findFragmentByTag("existingDamageDialogFragment").getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RateSelectDialogFragment && f.getView() != null).findFirst().orElse(null)) != null));
        rates[0].getView().findViewById(R.id.buttonCancel).performClick();
        // Confirming the cancellation ends the booking; the session is then expected to have no
        // order and a null state.
        shown(map, "cancelConfirmation").findViewById(R.id.dialog_ok).performClick();

        assertTrue(StandinBackend.runUntil(() -> BookingTest.session().getOrderState() == null && !BookingTest.session().hasOrder()));
    }
}
