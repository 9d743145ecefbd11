/*
 * Drives the personal-account screen in Robolectric against the backend that the base class starts
 * before each test. Each test signs in a seeded user through StandinBackend and opens the account
 * from the map's avatar. It waits until the profile has loaded, then acts on the screen. Results
 * are checked in the UI (a toast, dialog, field error or next activity) or by querying the server
 * directly with fetch. Most tests use the operator's phone, the one that later signs in with the
 * operator email. The rate tests use the user whose account lists rate options.
 */
package online.lanvavex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.TechActivity;
import online.lanvavex.app.ApplicationDebugLogger;
import online.lanvavex.app.PersonalDataActivityLK;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.DialogSelect;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;
import online.lanvavex.app.presentation.di.Injector;
import standin.backend.BackendServer;

/** The personal account, opened from the drawer header (an operator also gets password, tech menu and logout). */
@RunWith(RobolectricTestRunner.class)
public class PersonalAccountTest extends StandinBackendTest {

    /**
     * The wait on the email is required. The field only ends with the test domain once the profile
     * has arrived from the server, so returning earlier would let the caller's assertions read an
     * unfilled screen.
     */
    private PersonalDataActivityLK openAccount(String phone) throws Exception {
        Activity map = StandinBackend.startSignedIn(server, phone);
        map.findViewById(R.id.avatar_image).performClick();
        PersonalDataActivityLK account = (PersonalDataActivityLK) StandinBackend.startNext(map);
        TextView email = account.findViewById(R.id.email_text);
        assertTrue(StandinBackend.runUntil(() -> email.getText().toString().endsWith("@example.test")));
        return account;
    }

    /** Opens the password change, types the new password and its confirmation, and submits. */
    private static void changePassword(PersonalDataActivityLK account, String password, String confirmation) {
        account.findViewById(R.id.change_password_title).performClick();
        ((EditText) account.findViewById(R.id.new_password_field)).setText(password);
        ((EditText) account.findViewById(R.id.password_confirmation_field)).setText(confirmation);
        // The same title is clicked a second time to submit. The first click only opened the form,
        // and the fields must be filled in between.
        account.findViewById(R.id.change_password_title).performClick();
    }

    @Test
    public void anOperatorChangesThePassword() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-04");
        assertEquals("Olga", ((TextView) account.findViewById(R.id.name_text)).getText().toString());
        changePassword(account, "newsecret4", "newsecret4");

        assertTrue(StandinBackend.runUntil(() -> "The password was changed.".equals(ShadowToast.getTextOfLatestToast())));
        // This proves the change reached the server, not just the UI. A raw sign-in request with
        // the new password must come back with a logged-in session.
        String signIn = StandinBackend.fetch(server, "POST", "/profile/signin",
                "{\"email\":\"operator@example.test\",\"password\":\"newsecret4\"}");
        assertTrue(signIn, signIn.contains("\"isLoggedIn\":true"));
    }

    @Test
    public void aServerRefusalShowsItsMessage() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-04");
        // The two fields match, so the short password is not stopped as a mismatch. The expected
        // text is the server's refusal.
        changePassword(account, "abc", "abc");

        // Both conditions are needed before the text is read. getLatestDialog is null until a
        // dialog has been shown, and its message view may not be found yet.
        assertTrue(StandinBackend.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        assertEquals("The password must have at least 6 characters",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDifferentConfirmationIsMarked() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-04");
        changePassword(account, "newsecret4", "newsecret5");

        // The error is read right after the submit click, with no runUntil. So it must be set
        // synchronously on the confirmation layout, not after a server round trip.
        assertEquals("The passwords do not match",
                String.valueOf(((TextInputLayout) account.findViewById(R.id.password_confirmation_layout)).getError()));
    }

    @Test
    public void aRateOptionIsSwitchedOnAfterConfirmation() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-01");
        LinearLayout rates = account.findViewById(R.id.linear_personal_rates);
        // isShown also requires every parent to be visible, so this checks that the rate section
        // is actually displayed for this user.
        assertTrue(rates.isShown());
        rates.getChildAt(0).findViewById(R.id.switch_rate).performClick();
        // Running pending transactions makes the DialogSelect fragment, added by the switch click,
        // findable at once under its tag "sd".
        account.getFragmentManager().executePendingTransactions();
        DialogSelect confirm = (DialogSelect) account.getFragmentManager().findFragmentByTag("sd");
        confirm.view.findViewById(R.id.dialog_ok).performClick();

        assertTrue(StandinBackend.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        String user = StandinBackend.fetch(server, "POST", "/profile/userinfo");
        // The first child of the rate list corresponds to the option with id m-child. The server's
        // user record must now show it active.
        assertTrue(user, user.contains("{\"id\":\"m-child\",\"active\":true"));
    }

    @Test
    public void aRefusedRateOptionSwitchesBackOff() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-01");
        Switch night = ((LinearLayout) account.findViewById(R.id.linear_personal_rates)).getChildAt(1).findViewById(R.id.switch_rate);
        night.performClick();
        account.getFragmentManager().executePendingTransactions();
        ((DialogSelect) account.getFragmentManager().findFragmentByTag("sd")).view.findViewById(R.id.dialog_ok).performClick();

        assertTrue(StandinBackend.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // After the dialog closes on the refused request, the switch must be unchecked again.
        assertFalse(night.isChecked());
        // Asked again, the dialog offers to switch it on, as before.
        night.performClick();
        account.getFragmentManager().executePendingTransactions();
        TextView ask = ((DialogSelect) account.getFragmentManager().findFragmentByTag("sd")).view.findViewById(R.id.dialog_message);
        // The second prompt must again be the "enable" text. This shows the screen treats the
        // option as off, not only that the switch is drawn unchecked.
        assertEquals(account.getString(R.string.title_dialog_select_enabled), ask.getText().toString());
    }

    @Test
    public void anOperatorLogsOutToTheLogin() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-04");
        account.findViewById(R.id.btn_exit).performClick();

        // Logging out goes through the loading screen, which then forwards to the SMS login.
        Activity loading = StandinBackend.startNext(account);
        assertEquals(LoadingActivity.class, loading.getClass());
        assertEquals(SmsLoginActivity.class, StandinBackend.startNext(loading).getClass());
    }

    @Test
    public void theDiagnosticLogIsMailedAsAZip() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-04");
        ApplicationDebugLogger.INSTANCE.logLine("diagnostic test line");
        // The logger takes its path from the first application of the process (one per test in a suite run).
        java.lang.reflect.Method logPath = ApplicationDebugLogger.class.getDeclaredMethod("getLogPath");
        // getLogPath is private, hence reflection. The path is read only after a line has been
        // logged, so runUntil can wait for the file to exist.
        logPath.setAccessible(true);
        File log = new File((String) logPath.invoke(ApplicationDebugLogger.INSTANCE));
        assertTrue(StandinBackend.runUntil(log::exists));
        View sendLog = account.findViewById(R.id.button_send_log);
        assertTrue(sendLog.isShown());
        // The clickable view is a child inside the send-log container, found within it.
        sendLog.findViewById(R.id.personalDataSystemLog).performClick();

        Intent mail = StandinBackend.awaitNextStartedActivity(account);
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        // The body must carry the signing-in phone with its spaces and dashes removed.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Customer phone: +79000000004"));
        // The attachment must name the zipped log, not the raw log file.
        assertTrue(String.valueOf(mail.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("application_debug.zip"));
    }

    @Test
    public void theTechMenuPointsTheAppAtAnotherServerAndBackFromTheStartWhereNothingListens() throws Exception {
        PersonalDataActivityLK account = openAccount("+7 900 000-00-04");
        assertEquals(View.VISIBLE, account.findViewById(R.id.techmenu_card).getVisibility());
        account.findViewById(R.id.open_tech_menu).performClick();
        Activity tech = StandinBackend.startNext(account);
        server.stop(); // nothing listens at the app's address any more
        // Port 0 lets the system choose a free port; baseUrl then reports the real address.
        BackendServer other = BackendServer.start(0);
        try {
            // The start keeps asking the address where nothing listens, and offers the tech menu.
            Activity loading = StandinBackend.startNext(pointAt(tech, server.baseUrl()));
            // runUntil is used only to keep the looper running for two seconds, and its result is
            // ignored. Meanwhile the loading screen keeps failing to reach the stopped server, and
            // the tech-menu button must then be visible.
            long end = System.currentTimeMillis() + 2_000;
            StandinBackend.runUntil(() -> System.currentTimeMillis() > end);
            assertEquals(View.VISIBLE, loading.findViewById(R.id.buttonTechMenu).getVisibility());
            loading.findViewById(R.id.buttonTechMenu).performClick();

            // The other server knows no session of this app, so the restarted app asks to sign in.
            loading = StandinBackend.startNext(pointAt(StandinBackend.startNext(loading), other.baseUrl()));
            assertEquals(SmsLoginActivity.class, StandinBackend.startNext(loading).getClass());
            // The saved configuration must now hold the second server's address.
            assertEquals(other.baseUrl(), Injector.getInstance().provideConfigComponent().getConfigRepository().getBaseUrl());
        } finally {
            // Only the second server is stopped here, because the first one was stopped above.
            other.stop();
        }
    }

    /** Replaces the server address on the tech menu and saves it. */
    private Activity pointAt(Activity tech, String to) {
        // The address field is found by its current text, which must equal the first server's
        // address. This holds on both calls, because the first save writes back that same address.
        assertEquals(TechActivity.class, tech.getClass());
        ArrayList<View> found = new ArrayList<>();
        tech.getWindow().getDecorView().findViewsWithText(found, server.baseUrl(), View.FIND_VIEWS_WITH_TEXT);
        ((EditText) found.get(0)).setText(to);
        found.clear();
        tech.getWindow().getDecorView().findViewsWithText(found, "Save and restart", View.FIND_VIEWS_WITH_TEXT);
        // The save button is located by its label text.
        found.get(0).performClick();
        return tech;
    }
}
