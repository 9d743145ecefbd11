/*
 * Each test starts its own backend with the seed data's authentication mode switched from Sms to
 * Password, then follows the launcher to the password login. One test signs in and expects the
 * map, and another stores credentials so that a fresh launcher goes straight to the map. A third
 * leaves the login empty and expects an error with no navigation, and the last opens the backend's
 * restore page. The class does not extend StandinBackendTest and starts and stops the server
 * itself.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.di.Injector;
import standin.backend.BackendServer;

/** Password sign-in and password restore, with the branding's authentication mode "Password". */
@RunWith(RobolectricTestRunner.class)
public class PasswordSignInTest {

    private BackendServer server;
    private Activity login;

    @Before
    public void startInPasswordMode() throws Exception {
        // The replace matches the seed text exactly, spacing included. If it matched nothing, the
        // mode would stay Sms and the class check below would fail.
        server = StandinBackend.start(data -> data.replace("\"authenticationMode\": \"Sms\"", "\"authenticationMode\": \"Password\""));
        login = StandinBackend.startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        assertEquals(PasswordLoginActivity.class, login.getClass());
    }

    @After
    public void stopServer() {
        // Running in @After stops the server even when a test fails.
        server.stop();
    }

    @Test
    public void theEmailAndPasswordOpenTheMap() throws Exception {
        ((EditText) login.findViewById(R.id.signInPhoneNumber)).setText("anna@example.test");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.sign_in_button).performClick();

        assertEquals(MapActivity.class, StandinBackend.startNext(login).getClass());
    }

    @Test
    public void aStoredLoginAndPasswordSignInAgainAtTheNextStart() throws Exception {
        // Credentials go into the settings repository without using the login screen; the second
        // launcher built below must find them and route straight to the map.
        UserSettingsRepository settings = Injector.getInstance().provideApplicationComponent().getUserSettingsRepository();
        settings.setLogin("anna@example.test");
        settings.setPassword("secret1");

        assertEquals(MapActivity.class, StandinBackend.startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get()).getClass());
    }

    @Test
    public void anEmptyLoginIsMarkedAsRequired() {
        EditText password = login.findViewById(R.id.password);
        password.setText("secret1");
        // Firing the editor action on the password field submits from the keyboard path rather
        // than the button. The assertions expect an error on the login field only, with the
        // activity still open.
        password.onEditorAction(EditorInfo.IME_NULL);

        assertEquals(login.getString(R.string.error_field_required),
                String.valueOf(((EditText) login.findViewById(R.id.signInPhoneNumber)).getError()));
        assertNull(password.getError());
        assertFalse(login.isFinishing());
    }

    @Test
    public void restorePasswordOpensTheBackendsRestorePage() throws Exception {
        login.findViewById(R.id.restore_password).performClick();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/Content/profile/index.html#/passwordrestore", browser.getDataString());
        // Opening the URL checks that the backend really serves the restore page, not only that
        // the app built the right address.
        try (InputStream page = new URL(browser.getDataString()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("restore your password"));
        }
    }
}
