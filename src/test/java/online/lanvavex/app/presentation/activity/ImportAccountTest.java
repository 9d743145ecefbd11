/*
 * Drives SMS sign-in for a phone that leads to the import dialogs, confirms the two dialogs in
 * turn, and checks that the map opens. It then calls the server's user-info endpoint with the
 * session id the app stored and expects the imported profile's name in the reply. The Config
 * shadow replaces Resources with AnytimeKzBuild, so the brand flag holds for every test in the
 * class. confirmImportDialog is the shared step: it finds a dialog by its subtitle text and
 * presses OK.
 */
package online.lanvavex.app.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.BrandBuild;
import online.lanvavex.app.ImportDialog;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.di.Injector;

/** In the anytime_kz build, a phone that the backend can import is imported after two confirmations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImportAccountTest.AnytimeKzBuild.class)
public class ImportAccountTest extends StandinBackendTest {

    /**
     * Used both to sign in and, through the server, to pick the account that is offered for
     * import.
     */
    private static final String PHONE = "+7 900 000-00-09";

    /** The anytime_kz brand build. */
    @Implements(Resources.class)
    public static class AnytimeKzBuild extends BrandBuild {
        public AnytimeKzBuild() {
            super(R.bool.anytime_kz);
        }
    }

    /** Waits for the import dialog with this title and presses its OK button. */
    private static void confirmImportDialog(FragmentActivity activity, String title) throws InterruptedException {
        // The polling lambda cannot assign a local variable, so the match is carried out of it in
        // this holder.
        AtomicReference<Fragment> dialog = new AtomicReference<>();
        assertTrue(StandinBackend.runUntil(() -> {
            // All fragments are rescanned on each poll because the dialog appears later. The
            // getView() null check skips dialogs that are not inflated yet, so requireView cannot
            // throw. If several dialogs match, the last one wins.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ImportDialog && f.getView() != null
                        && title.equals(((TextView) f.requireView().findViewById(R.id.subtitle)).getText().toString())) dialog.set(f);
            }
            return dialog.get() != null;
        }));
        // The assertTrue above guarantees that the holder is set here.
        dialog.get().requireView().findViewById(R.id.buttonInspectOk).performClick();
    }

    @Test
    public void twoConfirmationsImportTheAccountAndOpenTheMap() throws Exception {
        FragmentActivity verification = (FragmentActivity) StandinBackend.enterTheSmsCode(server, PHONE);

        // Titles are matched exactly. The first dialog may still be listed, so the second call
        // waits for the follow-up dialog instead of matching it.
        confirmImportDialog(verification, "An account for this phone number already exists. Import it?");
        confirmImportDialog(verification, "Import the existing account?");
        assertEquals(MapActivity.class, StandinBackend.startNext(verification).getClass());

        // Read after the map opens, so it is the session the import produced.
        String sessionId = Injector.getInstance().provideApplicationComponent().getUserSettingsRepository().getSessionId();
        // getInputStream throws on an error status, which also fails the test.
        HttpURLConnection userInfo = (HttpURLConnection) new URL(server.baseUrl() + "/profile/userinfo").openConnection();
        userInfo.setRequestMethod("POST");
        userInfo.setRequestProperty("Cookie", "sessid=" + sessionId);
        try (InputStream in = userInfo.getInputStream()) {
            // The quotes make this match the whole JSON string value, not a longer name that
            // contains it.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"Maria\""));
        }
    }
}
