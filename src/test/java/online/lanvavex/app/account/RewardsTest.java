/*
 * Exercises three drawer features for the seeded passenger against the test backend: voucher
 * activation, sharing the promo code, and the trip list with its detail screen. The voucher and
 * promo tests open their screen through openFromDrawer. The trip test instead builds a finished
 * trip by calling the booking, rent and finish endpoints directly and advancing the server's
 * clock, then walks from the avatar to the trip list. Results are checked on screen and, where the
 * server holds state, by reading it back with fetch.
 */
package online.lanvavex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.MyTripsActivity;
import online.lanvavex.app.presentation.activity.OrderDetailsActivity;
import online.lanvavex.app.presentation.activity.PromoActivity;
import online.lanvavex.app.presentation.activity.VoucherActivity;

/** Vouchers, the promo code and the trip history, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest extends StandinBackendTest {

    /** Signs Anna in and opens the drawer entry, which must be shown; returns the screen it opens. */
    private Activity openFromDrawer(int item) throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        MenuItem entry = ((NavigationView) map.findViewById(R.id.navigation_view)).getMenu().findItem(item);
        assertTrue(entry.isVisible());
        // The item is selected by calling the handler directly rather than by clicking in the
        // drawer. The visibility check above keeps this from reaching a hidden entry.
        map.onNavigationItemSelected(entry);
        return StandinBackend.startNext(map);
    }

    @Test
    public void aSeededVoucherAddsItsBonuses() throws Exception {
        VoucherActivity voucher = (VoucherActivity) openFromDrawer(R.id.nav_voucher);

        ((EditText) voucher.findViewById(R.id.voucherEditText)).setText("111222333");
        // The code typed here must be one the server already knows, so activation succeeds.
        voucher.findViewById(R.id.activateVoucherButton).performClick();

        // The result dialog need not be the latest one: find it among the shown dialogs.
        String message = "The voucher is activated: 500.00 bonuses.";
        assertTrue(StandinBackend.runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString()))));
        String user = StandinBackend.fetch(server, "POST", "/profile/userinfo");
        // The balance rises by the voucher's 500.00 to 1500.00, which matches the 1000.00 balance
        // shown for this user on the purchase page elsewhere.
        assertEquals("1500.00", JsonParser.parseString(user).getAsJsonObject().getAsJsonObject("user").get("customersBalance").getAsString());
    }

    @Test
    public void thePromoCodeIsSharedWithTheSignUpLink() throws Exception {
        PromoActivity promo = (PromoActivity) openFromDrawer(R.id.nav_promo);
        assertEquals("ANNA100", ((TextView) promo.findViewById(R.id.promo_code_text)).getText().toString());

        promo.findViewById(R.id.share_promo_button).performClick();
        // Sharing starts a chooser, so the actual share text is inside its wrapped EXTRA_INTENT.
        Intent chooser = shadowOf(promo).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = server.baseUrl() + "/sign-up?promo=ANNA100";
        assertEquals("Use my code ANNA100 at " + link + " and get 500 bonuses.", text);
        // The shared link must also resolve on the server to the inviting user's sign-up page.
        assertTrue(StandinBackend.fetch(server, "GET", link).contains("Anna invites you"));
    }

    @Test
    public void aFinishedTripIsListedWithItsDetails() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        StandinBackend.fetch(server, "POST", "/api/book/101");
        StandinBackend.fetch(server, "POST", "/api/rent?carId=101");
        // 1500 clock units give the 25 minutes in the inline comment, so they are seconds. The
        // trip's 12.5 km is shown in metres in the list (12500 m) and in kilometres in the details
        // (12.5).
        server.advanceClock(1500); // 25 minutes of driving, 12.5 km
        StandinBackend.fetch(server, "POST", "/api/finishRent?carId=101");

        map.findViewById(R.id.avatar_image).performClick();
        Activity account = StandinBackend.startNext(map);
        account.findViewById(R.id.open_trips).performClick();
        MyTripsActivity trips = (MyTripsActivity) StandinBackend.startNext(account);
        RecyclerView list = trips.findViewById(R.id.order_short_info_list);
        // The list is filled asynchronously, so the test waits until exactly the one finished trip
        // is bound.
        assertTrue(StandinBackend.runUntil(() -> list.getChildCount() == 1));
        assertEquals("A101AA154", ((TextView) list.getChildAt(0).findViewById(R.id.orderCarNumber)).getText().toString());
        assertEquals("12500 m", ((TextView) list.getChildAt(0).findViewById(R.id.total_run_distance)).getText().toString());

        list.getChildAt(0).performClick();
        OrderDetailsActivity details = (OrderDetailsActivity) StandinBackend.startNext(trips);
        TextView plate = details.findViewById(R.id.carRegNumber);
        assertTrue(StandinBackend.runUntil(() -> "A101AA154".equals(plate.getText().toString())));
        assertEquals("12.5", ((TextView) details.findViewById(R.id.totalRunDistance)).getText().toString());
    }
}
