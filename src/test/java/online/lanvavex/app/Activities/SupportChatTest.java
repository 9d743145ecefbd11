/*
 * Two routes to the support chat both end in a web page dialog. One opens the contacts entry from
 * the navigation menu and presses its chat button; the other starts a backend whose seed data
 * gives the user a ShowSupportChat notification. The first checks that the dialog count grows by
 * one and that chat.html in the files directory holds the chat page. The second waits for a dialog
 * whose WebView loaded a URL containing /chat.html.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.WebPageDialog.WebPageDialogFragment;

/** The support chat, from the contacts dialog or a ShowSupportChat notification: the chat page is downloaded, saved as chat.html and shown in the web dialog. */
@RunWith(RobolectricTestRunner.class)
public class SupportChatTest extends StandinBackendTest {

    @Test
    public void theChatOpensFromTheContactsDialog() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        ((NavigationView) map.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        // Idling lets the menu action add the contacts dialog before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment contacts = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("contactsDialog");
        // The count is taken before the click, so the wait compares against whatever web dialogs
        // the map already shows, such as the licence agreement.
        long webDialogs = webDialogs(map);
        contacts.getDialog().findViewById(R.id.chat_with_support).performClick();

        assertTrue(StandinBackend.runUntil(() -> webDialogs(map) == webDialogs + 1));
        String chat = new String(Files.readAllBytes(new File(map.getFilesDir(), "chat.html").toPath()), "UTF-8");
        assertTrue(chat, chat.contains("<title>Support chat</title>"));
    }

    @Test
    public void aShowSupportChatNotificationOpensTheChat() throws Exception {
        // The server started for every test is stopped and replaced with one whose seed data adds
        // a notification, with an empty message, after the promo code entry.
        server.stop();
        server = StandinBackend.start(data -> data.replace("\"promoCode\": \"ANNA100\"",
                "\"promoCode\": \"ANNA100\", \"notifications\": [{\"message\": \"\", \"notificationType\": \"ShowSupportChat\"}]"));
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");

        assertTrue(StandinBackend.runUntil(() -> StandinBackend.webDialogUrl(map, "/chat.html") != null));
    }

    /**
     * Counts every WebPageDialogFragment attached to the map, with a view or not.
     */
    private static long webDialogs(MapActivity map) {
        return map.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebPageDialogFragment).count();
    }
}
