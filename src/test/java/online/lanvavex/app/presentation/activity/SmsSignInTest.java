/*
 * Each test starts at the loading screen and goes on to SMS login, where it asks for a code. The
 * first test enters the code the server last sent and expects the map. The second enters a
 * different code and expects the wrong-code alert, an emptied field, and the code screen still
 * open. The third skips sign-in through the show-cars button: the map opens in preview mode, a car
 * can be selected, and the card's main button sends a guest back to the loading screen.
 */
package online.lanvavex.app.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.map.StandinMap;

/** Sign-in by SMS code and the preview map, from the launcher's first screen (SMS login). */
@RunWith(RobolectricTestRunner.class)
public class SmsSignInTest extends StandinBackendTest {

    private static final String PHONE = "+7 900 000-00-01";

    /** Loading → SMS login: types the phone and asks for the code; returns the code screen. */
    private Activity requestCode() throws Exception {
        // The asserts pin each hop, so a screen that is skipped or added fails here, not in a
        // later step.
        Activity login = StandinBackend.requestTheSmsCode(PHONE);
        assertEquals(SmsLoginActivity.class, login.getClass());
        Activity verification = StandinBackend.startNext(login);
        assertEquals(SmsVerificationActivity.class, verification.getClass());
        return verification;
    }

    @Test
    public void theCodeFromTheSmsOpensTheMap() throws Exception {
        Activity verification = requestCode();

        ((EditText) verification.findViewById(R.id.editTextSmsCode)).setText(server.lastSmsCode(PHONE));
        verification.findViewById(R.id.submitButton).performClick();
        assertEquals(MapActivity.class, StandinBackend.startNext(verification).getClass());
    }

    @Test
    public void aWrongCodeShowsItsMessageAndStaysOnTheCodeScreen() throws Exception {
        Activity verification = requestCode();
        String code = server.lastSmsCode(PHONE);
        // Always differs from the real code: if that is "000000" the test uses "111111"; otherwise
        // it uses "000000".
        String wrong = code.equals("000000") ? "111111" : "000000";

        ((EditText) verification.findViewById(R.id.editTextSmsCode)).setText(wrong);
        verification.findViewById(R.id.submitButton).performClick();
        String message = verification.getString(R.string.sign_in_dialog_wrong_code_message);
        // The alert can appear after the request returns, so it is polled. String.valueOf turns a
        // missing message into "null", which never equals the expected text.
        assertTrue(StandinBackend.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // The screen clears the field after a wrong code.
        assertEquals("", ((EditText) verification.findViewById(R.id.editTextSmsCode)).getText().toString());
        assertFalse(verification.isFinishing());
    }

    @Test
    public void showCarsOpensTheMapInPreviewModeWithoutSigningIn() throws Exception {
        // The loading screen is built directly, and startNext follows it to SMS login without a
        // code request.
        Activity login = StandinBackend.startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());

        login.findViewById(R.id.showCarsButton).performClick();
        Activity map = StandinBackend.startNext(login);
        assertEquals(MapActivity.class, map.getClass());
        // The default of false means a missing extra fails the check.
        assertTrue(map.getIntent().getBooleanExtra("preview-mode", false));
        StandinMap.tapCar((MapActivity) map, 55.0412, 82.9345); // car 102: its card opens
        // The tap by coordinates must have selected the presenter's car, not just opened a card.
        assertEquals("102", ((MapActivity) map).mapPresenter.getSelectedCar().getId());
        assertFalse(map.isFinishing());

        map.findViewById(R.id.functionalButton).performClick(); // a guest's Reserve on the card goes to sign-in
        // The guest is sent to the loading screen rather than straight to SMS login.
        assertEquals(LoadingActivity.class.getName(), StandinBackend.awaitNextStartedActivity(map).getComponent().getClassName());
    }
}
