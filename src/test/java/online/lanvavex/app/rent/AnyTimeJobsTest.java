/*
 * Drives the map screen under the AnyTimeBuild resources shadow and checks four jobs against the
 * backend server's record: the warm-up button sets the booked car's engine flag, the act button
 * opens a web dialog whose page is then fetched over plain HTTP, the drawer's tariff buttons set
 * and clear the user's current organization, and finishing a rent bought with a rate pack resets
 * the drive timer. Each test books through Rent.book or signs in through StandinBackend. It then
 * polls with StandinBackend.runUntil until the server or a view reaches the expected state,
 * because the app's requests complete asynchronously. The server field is inherited from
 * StandinBackendTest.
 */
package online.lanvavex.app.rent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.net.URL;
import java.time.Duration;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.BrandBuild;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;

/** Jobs whose buttons only the is_any_time brand build wires: the engine start, the acceptance act, the tariff switch and the rate pack's countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnyTimeJobsTest.AnyTimeBuild.class)
public class AnyTimeJobsTest extends StandinBackendTest {

    /** The is_any_time brand build with the drawer icon. */
    @Implements(Resources.class)
    public static class AnyTimeBuild extends BrandBuild {
        public AnyTimeBuild() {
            // Both ids are handed to BrandBuild, and @Config installs this shadow for every test
            // in the class.
            super(R.bool.is_any_time, R.bool.showNavigationDrawerIcon);
        }
    }

    @Test
    public void theWarmUpButtonStartsTheEngineOfTheBookedCar() throws Exception {
        // Rent.book returns with car 101 in the Book state and the booking card's cancel button
        // shown, so the card's other buttons can be looked up.
        MapActivity map = Rent.book(server);
        pressOnTheBookingCard(map, R.id.warmUpButton);

        // Polls the server's record for car 101 until its engine flag turns true; a false result
        // from runUntil fails the assert.
        assertTrue(StandinBackend.runUntil(() -> server.car("101").get("engine").getAsBoolean()));
    }

    @Test
    public void theActButtonOfTheBookedCarOpensTheAct() throws Exception {
        MapActivity map = Rent.book(server);
        pressOnTheBookingCard(map, R.id.actButton);

        // Waiting for a dialog URL that carries the sessid query makes sure the session id is in
        // place before the page is read.
        assertTrue(StandinBackend.runUntil(() -> StandinBackend.webDialogUrl(map, "/profile/act?sessid=") != null));
        // The web view sends no cookie, only the sessid in the URL.
        String page = new String(new URL(StandinBackend.webDialogUrl(map, "/profile/act")).openStream().readAllBytes(), UTF_8);
        // The page text is the assertion message, so a failure prints what the server returned.
        assertTrue(page, page.contains("Acceptance act") && page.contains("A101AA154, order "));
    }

    @Test
    public void theDrawerSwitchesToTheCorporateTariffAndBack() throws Exception {
        // No booking is needed here, because the tariff switch acts on the signed-in user alone.
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");

        map.findViewById(R.id.corporateTariff).performClick();
        // The server's currentOrganization id and the app's cached user data must both show the
        // switch, so the wait also covers the app's reload of the user.
        assertTrue(StandinBackend.runUntil(() -> "org-1".equals(organization())
                && Rent.session().getUserData().getCurrentOrganization() != null));
        map.findViewById(R.id.personalTariff).performClick();
        // Switching back clears currentOrganization on the server, which organization() reports as
        // null.
        assertTrue(StandinBackend.runUntil(() -> organization() == null));
    }

    @Test
    public void finishingARentWithARatePackStopsItsCountdown() throws Exception {
        StandinBackend.signIn(server, "+7 900 000-00-01");
        // The p-hour rate pack is bought through the API before booking, so the rent started below
        // runs under that pack.
        StandinBackend.fetch(server, "POST", "/api/buyticket?ratePackId=p-hour");
        MapActivity map = Rent.book(server);
        // These are the first steps of Rent.start done by hand, so nothing waits for the rate
        // picker or picks a per-minute rate.
        map.findViewById(R.id.functionalButton).performClick();
        Rent.click(map, "InspectCarFragment", R.id.inspectOpen);
        Rent.click(map, "inspectCondition", R.id.button_inspect_ok);
        TextView left = map.findViewById(R.id.driveState).findViewById(R.id.driveTimer);
        // The running countdown shows as hh:mm:ss, for example 00:59:58, which this pattern
        // matches; the 00:00 checked at the end does not match it.
        assertTrue(StandinBackend.runUntil(() -> left.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d")));

        map.findViewById(R.id.driveState).findViewById(R.id.finishOrCancelButton).performClick();
        // Confirms the askAboutRemainingRentTime dialog, then presses the finish button in the
        // fragment whose tag is the empty string.
        Rent.click(map, "askAboutRemainingRentTime", R.id.dialog_ok);
        Rent.click(map, "", R.id.finishRentButton);
        // Finishing starts another activity, and waiting for that start shows the finish went
        // through before the timer is read.
        assertNotNull(StandinBackend.awaitNextStartedActivity(map));
        // Advances the main looper by three seconds so pending timer ticks run, because a
        // countdown still running would overwrite the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The stopped timer shows only minutes and seconds.
        assertEquals("00:00", left.getText().toString());
    }

    /** Waits for the button on the booked car's card and presses it. */
    private static void pressOnTheBookingCard(MapActivity map, int button) throws InterruptedException {
        // Looks the button up inside the bookState card, so a view with the same id elsewhere on
        // the map is not picked.
        android.view.View view = map.findViewById(R.id.bookState).findViewById(button);
        // Waits until the view is shown, so the press happens on the visible card.
        assertTrue(StandinBackend.runUntil(view::isShown));
        view.performClick();
    }

    /**
     * Reads the user's current organization id from the server; both a missing field and a JSON
     * null give null.
     */
    private String organization() {
        JsonElement org = server.user("+7 900 000-00-01").get("currentOrganization");
        return org == null || org.isJsonNull() ? null : org.getAsJsonObject().get("id").getAsString();
    }
}
