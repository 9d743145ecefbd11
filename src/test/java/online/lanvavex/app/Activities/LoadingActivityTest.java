/*
 * With no session signed in, building LoadingActivity through setup lets it work through the main
 * looper. The test waits up to 15 s for the first activity it starts and expects the SMS login.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;

/** The launcher reads the branding and the session from the backend and routes to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest extends StandinBackendTest {

    @Test
    public void withoutASessionTheLauncherOpensTheSmsLogin() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        // The helper idles the main looper and retries every 20 ms, so a screen started only after
        // a backend answer is still caught.
        Intent next = StandinBackend.awaitNextStartedActivity(loading);
        assertNotNull("the launcher started no screen", next);
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
