/*
 * Signs in and starts the map, then switches the active network on the shadow connectivity manager
 * and sends the connectivity broadcast by hand. The banner must become visible offline and gone
 * once the network is back.
 */
package online.lanvavex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connectivity broadcast reaches the map through its receiver: offline shows the "no internet" banner, online hides it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest extends StandinBackendTest {

    @Test
    public void losingAndRegainingTheNetworkShowsAndHidesTheBanner() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        View banner = map.findViewById(R.id.internet_lost_message);

        setNetwork(map, NetworkInfo.State.DISCONNECTED);
        // Polling gives any work the receiver posts to the main looper time to run before the
        // check fails.
        assertTrue("no banner offline", StandinBackend.runUntil(() -> banner.getVisibility() == View.VISIBLE));

        setNetwork(map, NetworkInfo.State.CONNECTED);
        assertTrue("banner stays online", StandinBackend.runUntil(() -> banner.getVisibility() == View.GONE));
    }

    /**
     * The active network info is replaced before the broadcast, so a receiver that queries the
     * ConnectivityManager on the broadcast reads the new state. The broadcast itself carries no
     * extras.
     */
    private static void setNetwork(Activity map, NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state follows the coarse one. The type is Wi-Fi, the subtype 0 and
        // isAvailable true in both cases, so only the connected state differs.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
