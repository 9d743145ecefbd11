package online.lanvavex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.presentation.activity.VoucherActivity;
import standin.backend.BackendServer;

/** J53: the drawer's voucher entry activates a seeded voucher, which adds its bonuses to the account. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = StandinBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aSeededVoucherAddsItsBonuses() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        MenuItem entry = ((NavigationView) map.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_voucher);
        assertTrue(entry.isVisible());
        map.onNavigationItemSelected(entry);
        VoucherActivity voucher = (VoucherActivity) StandinBackend.startNext(map);

        ((EditText) voucher.findViewById(R.id.voucherEditText)).setText("111222333");
        voucher.findViewById(R.id.activateVoucherButton).performClick();

        assertTrue(StandinBackend.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("The voucher is activated: 500.00 bonuses.", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        String user = StandinBackend.fetch(server, "POST", "/profile/userinfo");
        assertEquals("1500.00", JsonParser.parseString(user).getAsJsonObject().getAsJsonObject("user").get("customersBalance").getAsString());
    }
}
