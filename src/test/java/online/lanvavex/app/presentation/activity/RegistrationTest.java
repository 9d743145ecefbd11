/*
 * Every test signs in by SMS with a phone that has no account, then builds RegistrationActivity
 * from the intent the code screen started. Two tests fill the form, tick four checkboxes, click
 * five photo slots and send. One then declines the card and expects the map and five uploaded
 * documents. The other signs out first, accepts the card, and expects navigation up to SMS login.
 * The remaining tests check that an empty surname is reported without uploading anything, and that
 * leaving a part-filled form posts a potential-client record.
 */
package online.lanvavex.app.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Map;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;

/** Sign-up with the form and document photos, and an abandoned sign-up, for a phone the backend doesn't know. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends StandinBackendTest {

    private static final String PHONE = "+7 900 000-00-05";

    /**
     * Kept as a field so that a test can later drive the form through pause, stop and destroy.
     */
    private ActivityController<RegistrationActivity> registration;

    /** Loading → SMS login → code: the phone has no account, so the sign-up form opens. */
    private RegistrationActivity openRegistration() throws Exception {
        Activity verification = StandinBackend.enterTheSmsCode(server, PHONE);
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // and built by hand below.
        Intent next = StandinBackend.awaitNextStartedActivity(verification);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup();
        // Runs the tasks that setup posted, so the form's views are ready before they are typed
        // into.
        shadowOf(Looper.getMainLooper()).idle();
        return registration.get();
    }

    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Fills the form, adds the five photos and sends it; returns the form once it offers to attach a bank card. */
    private RegistrationActivity registerWithFivePhotos() throws Exception {
        RegistrationActivity form = openRegistration();
        type(form, R.id.surnameInputLayout, "Petrov");
        type(form, R.id.nameInputLayout, "Pavel");
        type(form, R.id.emailInputLayout, "pavel@example.test");
        // All four boxes are ticked so that only the fields a test leaves out can fail validation.
        for (int box : new int[]{R.id.olderThanCheckBox, R.id.drivingExperienceCheckBox, R.id.termOfUseCheckBox, R.id.contractAgreeCheckBox}) {
            ((CheckBox) form.findViewById(box)).setChecked(true);
        }
        // The slots are clicked in the same order as the document keys the first test expects.
        for (int photo : new int[]{R.id.passportFirstPage, R.id.passportRegistrationPage, R.id.driveLicenseFront, R.id.driveLicenseBack, R.id.selfieDriveLicense}) {
            form.findViewById(photo).performClick();
        }
        // Lets the photo work posted by the clicks finish before the form is sent.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.doneButton).performClick();

        // The card dialog only appears after sending, so its presence marks a finished sign-up.
        assertTrue(StandinBackend.runUntil(() -> form.getSupportFragmentManager().findFragmentByTag("attachCardDialog") != null));
        return form;
    }

    @Test
    public void theFormWithFivePhotosRegistersAndOpensTheMap() throws Exception {
        RegistrationActivity form = registerWithFivePhotos();
        DialogFragment attachCard = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("attachCardDialog");
        // Cancel declines the card, and the flow continues to the map.
        attachCard.requireView().findViewById(R.id.dialog_cancel).performClick();
        assertEquals(MapActivity.class, StandinBackend.startNext(form).getClass());

        Map<String, Integer> documents = server.documentSizes(PHONE);
        // Compares the key set's string form, so both the five names and their iteration order
        // must match.
        assertEquals("[passportScan1, passportScan2, driversLicence1, driversLicence2, driversSelfie]", documents.keySet().toString());
        assertTrue(documents.values().stream().allMatch(size -> size > 0));
    }

    @Test
    public void attachingACardAfterTheSessionEndedGoesUpToTheLoginScreen() throws Exception {
        RegistrationActivity form = registerWithFivePhotos();
        // Ends the session on the server while the app still shows the card offer.
        StandinBackend.fetch(server, "POST", "/profile/signout");
        // Robolectric keeps no record of navigateUpTo, so the activity client that receives it is replaced for this step.
        Intent[] up = new Intent[1];
        // The handler records args[1] of a navigateUpTo call as the target intent and answers true
        // for it; every other call gets false.
        IActivityClientController before = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (proxy, method, args) -> method.getName().equals("navigateUpTo") && (up[0] = (Intent) args[1]) != null));
        try {
            DialogFragment attachCard = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("attachCardDialog");
            attachCard.requireView().findViewById(R.id.dialog_ok).performClick();
            assertTrue(StandinBackend.runUntil(() -> up[0] != null));
        } finally {
            // Restored in finally so the original controller comes back even when the wait fails.
            ActivityClient.setActivityClientController(before);
        }
        assertEquals(SmsLoginActivity.class.getName(), up[0].getComponent().getClassName());
    }

    @Test
    public void anEmptySurnameIsShownAndNothingIsSent() throws Exception {
        RegistrationActivity form = openRegistration();
        type(form, R.id.nameInputLayout, "Pavel");
        form.findViewById(R.id.doneButton).performClick();

        // Both the summary toast and the field's own error text must show.
        assertEquals(form.getString(R.string.signup_validation_error), ShadowToast.getTextOfLatestToast());
        assertEquals(form.getString(R.string.surname_validation_error),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.surnameInputLayout)).getError()));
        // An empty map means that no document reached the server for this phone.
        assertTrue(server.documentSizes(PHONE).isEmpty());
    }

    @Test
    public void leavingTheFormReportsAPotentialClient() throws Exception {
        RegistrationActivity form = openRegistration();
        type(form, R.id.nameInputLayout, "Pavel");
        type(form, R.id.emailInputLayout, "pavel@example.test");
        // Back press, then the rest of the lifecycle down to destroy, so whichever step sends the
        // report has run.
        form.onBackPressed();
        registration.pause().stop().destroy();

        // The report arrives asynchronously, so the list is polled before the first entry is read.
        assertTrue(StandinBackend.runUntil(() -> !server.potentialClients().isEmpty()));
        JsonObject client = server.potentialClients().get(0);
        assertEquals("Pavel", client.get("name").getAsString());
        assertEquals("pavel@example.test", client.get("email").getAsString());
        // The typed phone is normalized: "+7 900 000-00-05" loses its spaces and dashes and
        // becomes "+79000000005".
        assertEquals("+79000000005", client.get("phoneNumber").getAsString());
        assertTrue(client.get("registrationSession").getAsString().length() > 0);
    }
}
