/*
 * Publishes a latest-version value in the remote configuration before the test and clears it
 * afterwards, so the value does not reach later tests. The test builds the launcher and polls for
 * an alert dialog for up to 15 s, then checks that nothing was started while the dialog shows. It
 * then presses the negative button and expects the SMS login to follow.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;

/** A newer version in the remote configuration asks to update; "later" goes on to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends StandinBackendTest {

    @Before
    public void publishANewerVersion() {
        // The test relies on the app treating this number as newer than its own version.
        AGConnectConfig.publish("latestAndroidAppVersion", 5126);
    }

    @After
    public void unpublishTheVersion() {
        AGConnectConfig.publish("latestAndroidAppVersion", null);
    }

    @Test
    public void aNewerVersionAsksFirstAndLaterGoesOnToTheLogin() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        AlertDialog dialog = null;
        long end = System.currentTimeMillis() + 15_000;
        // This loop polls like the shared helpers but watches for the latest dialog, which they do
        // not.
        while (dialog == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            Thread.sleep(20);
        }
        assertNotNull("no update prompt", dialog);
        // Null here shows that the launcher holds back the next screen until the prompt is
        // answered.
        assertNull(shadowOf(loading).getNextStartedActivity());

        // The negative button is the one this test takes as "later".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = StandinBackend.awaitNextStartedActivity(loading);
        assertNotNull(next);
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
