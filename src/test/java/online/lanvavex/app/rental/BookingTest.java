/*
 * Tests reserving a car from its map card, cancelling that booking, and a booking that loses to
 * another user, with static helpers that AgreementBookingTest also calls. pressReserve signs in,
 * taps the car and presses the functional button; confirm waits for the DialogFragment and presses
 * OK; bookFromTheCard chains the two. In the losing case a second user first books the car over
 * raw HTTP, so the app's own request meets a car the server already holds.
 */
package online.lanvavex.app.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.map.StandinMap;
import online.lanvavex.app.presentation.di.Injector;
import standin.backend.BackendServer;

/** A car chosen on the map is reserved from its card, and the booking is cancelled from the card. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest extends StandinBackendTest {

    /**
     * Same lookup as Rent.session, which cannot be called from here because Rent is
     * package-private in another package.
     */
    static SessionRepository session() {
        return Injector.getInstance().provideSessionComponent().getSessionRepository();
    }

    /** Presses OK in the confirmation dialog that the map shows. */
    static void confirm(Activity map) throws Exception {
        Fragment[] dialog = new Fragment[1];
        // Needs the fragment's view as well as the fragment, because the OK button is found inside
        // that view.
        assertTrue("no confirmation", StandinBackend.runUntil(() ->
                (dialog[0] = ((FragmentActivity) map).getSupportFragmentManager().findFragmentByTag("DialogFragment")) != null
                        && dialog[0].getView() != null));
        dialog[0].getView().findViewById(R.id.dialog_ok).performClick();
    }

    /** Signs in, taps the car at the given place and presses its reserve button; returns the map. */
    static Activity pressReserve(BackendServer server, String phone, double lat, double lon) throws Exception {
        // Returned as Activity, and callers cast it to MapActivity where they need to.
        Activity map = StandinBackend.startSignedIn(server, phone);
        StandinMap.tapCar((MapActivity) map, lat, lon);
        View reserve = map.findViewById(R.id.functionalButton);
        // The functional button serves as the reserve button once the car's card shows.
        assertTrue(StandinBackend.runUntil(reserve::isShown));
        reserve.performClick();
        return map;
    }

    static Activity bookFromTheCard(BackendServer server, String phone, double lat, double lon) throws Exception {
        Activity map = pressReserve(server, phone, lat, lon);
        confirm(map);
        return map;
    }

    @Test
    public void theReserveButtonBooksTheCar() throws Exception {
        Activity map = bookFromTheCard(server, "+7 900 000-00-02", 55.0412, 82.9345);

        // The car at these coordinates is 102, as the id check confirms.
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == OrderState.Book));
        assertEquals("102", session().car().getId());
        assertTrue(StandinBackend.runUntil(() -> map.findViewById(R.id.finishOrCancelButton).isShown()));
    }

    @Test
    public void cancellingTheBookingFreesTheCar() throws Exception {
        Activity map = bookFromTheCard(server, "+7 900 000-00-02", 55.0412, 82.9345);
        assertTrue(StandinBackend.runUntil(() -> map.findViewById(R.id.finishOrCancelButton).isShown()));

        // The cancel button asks for confirmation, which the same confirm helper answers.
        map.findViewById(R.id.finishOrCancelButton).performClick();
        confirm(map);

        // Cancelled means the session has neither an order state nor an order.
        assertTrue(StandinBackend.runUntil(() -> session().getOrderState() == null && !session().hasOrder()));
    }

    @Test
    public void bookingACarThatAnotherUserTookShowsTheServersMessage() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, "+7 900 000-00-02");
        // The card is opened before the other user books, so the app still offers the reserve
        // button.
        StandinMap.tapCar((MapActivity) map, 55.0412, 82.9345);
        bookAsAnotherUser(server, "+7 900 000-00-01", "102");

        map.findViewById(R.id.functionalButton).performClick();
        confirm(map);

        // The expected toast text is the server's refusal message as the app shows it.
        assertTrue(StandinBackend.runUntil(() -> "This car is already taken".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(session().getOrderState());
    }

    /** Another phone signs in by SMS and books the car over HTTP. */
    private static void bookAsAnotherUser(BackendServer server, String phone, String carId) throws Exception {
        // Requests an SMS code, reads it back through server.lastSmsCode and signs in with it.
        post(server, "/profile/smstoken", null, "{\"PhoneNumber\":\"" + phone + "\"}");
        HttpURLConnection signIn = post(server, "/profile/signin", null,
                "{\"PhoneNumber\":\"" + phone + "\",\"SmsCode\":\"" + server.lastSmsCode(phone) + "\"}");
        // Keeps only the name=value part of Set-Cookie, dropping attributes such as Path.
        String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
        // The car id appears both in the path and in the query.
        assertEquals(200, post(server, "/api/book/" + carId + "?carId=" + carId, cookie, "").getResponseCode());
    }

    /**
     * Sends a UTF-8 POST with an optional cookie, and calls getResponseCode before returning so
     * the exchange is complete and callers can read headers and the status code.
     */
    private static HttpURLConnection post(BackendServer server, String path, String cookie, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // A null cookie sends no Cookie header, as in the two sign-in calls.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
        return c;
    }
}
