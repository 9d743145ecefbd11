/*
 * Checks, against the server StandinBackend starts, that a signed-in start registers the push
 * token held by the user settings repository, and that the logout item in the map's drawer deletes
 * it again. Both steps happen asynchronously after the screen is up, so each result is polled on
 * the server with runUntil instead of being read once.
 */
package online.lanvavex.app.data.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.di.Injector;

/** The start registers the device's push token with the backend; logging out from the map's menu removes it. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest extends StandinBackendTest {

    private static final String PHONE = "+7 900 000-00-01";

    @Test
    public void theStartRegistersThePushTokenAndLogoutRemovesIt() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, PHONE);
        assertTrue("no token registered", StandinBackend.runUntil(() -> server.pushToken(PHONE) != null));
        // Comparing the token with the repository's value, not just checking it is present, shows
        // that the device's own token was sent.
        assertEquals(Injector.getInstance().provideApplicationComponent().getUserSettingsRepository().getPushToken(), server.pushToken(PHONE));

        ((NavigationView) map.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);

        assertTrue("the token stayed registered", StandinBackend.runUntil(() -> server.pushToken(PHONE) == null));
    }
}
