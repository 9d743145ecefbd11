/*
 * Checks drawer and map entries whose content comes from the test backend as web pages, or is
 * handed to other apps as intents. Each test signs in a seeded user and triggers the entry, either
 * by clicking a view or through openDrawerItem, which calls onNavigationItemSelected directly. For
 * web dialogs, webDialogUrl finds the loaded URL by prefix, and the page is fetched from the
 * server to check its content. For external actions, the next started intent is read from the
 * activity's shadow. Drawer tests first wait until mBrandingInfo is set.
 */
package online.lanvavex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.NextAppActivity;
import online.lanvavex.app.NextAppJavaScriptInterface;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.AboutUsActivity;

/** Document upload, contacts, support, about, the drawer's profile and tutorial, the NextApp mini-app and the magic info popup; their pages come from the backend. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends StandinBackendTest {

    @Test
    public void theToolbarOpensTheDocumentUploadPage() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-04");
        map.findViewById(R.id.toolbar).performClick();

        // The wait's prefix includes sessid=, so the page must have been opened with a session id.
        // The fetch then looks up the full URL by a shorter prefix.
        assertTrue(StandinBackend.runUntil(() -> StandinBackend.webDialogUrl(map, "/imagesUploader/index?sessid=") != null));
        String page = StandinBackend.fetch(server, "GET", StandinBackend.webDialogUrl(map, "/imagesUploader/index"));
        assertTrue(page, page.contains("<h2>Upload documents</h2>") && page.contains("type=\"file\""));
    }

    @Test
    public void theContactsDialogCallsTheCompanyPhone() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        assertTrue(StandinBackend.runUntil(() -> map.mBrandingInfo != null));
        map.onNavigationItemSelected(((NavigationView) map.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.nav_contacts));
        // Running pending transactions makes the contacts dialog fragment findable by its tag at
        // once.
        map.getSupportFragmentManager().executePendingTransactions();
        View call = map.getSupportFragmentManager().findFragmentByTag("contactsDialog").getView().findViewById(R.id.call_support);
        call.performClick();

        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+70000000100", dial.getDataString());
    }

    /**
     * Returns the root view of the fragment with the given tag. Callers pass null when the entry
     * starts an activity instead, and then get null back.
     */
    private static View openDrawerItem(MapActivity map, int itemId, String fragmentTag) throws Exception {
        assertTrue(StandinBackend.runUntil(() -> map.mBrandingInfo != null));
        map.onNavigationItemSelected(((NavigationView) map.findViewById(R.id.navigation_view)).getMenu().findItem(itemId));
        map.getSupportFragmentManager().executePendingTransactions();
        return fragmentTag == null ? null : map.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView();
    }

    @Test
    public void theSupportMenuCallsAndMailsSupportAndOpensTheRefuellingRules() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        View sheet = openDrawerItem(map, R.id.nav_support, "supportMenu");
        sheet.findViewById(R.id.layoutPhoneCall).performClick();
        // Each click starts one intent, read in order from the shadow's queue. The mail is wrapped
        // in a chooser, so its own intent is the EXTRA_INTENT.
        assertEquals(Intent.ACTION_DIAL, shadowOf(map).getNextStartedActivity().getAction());
        sheet.findViewById(R.id.layoutEmail).performClick();
        Intent mail = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:help@velmora-drive.test", mail.getDataString());
        // The mail subject must be the signed-in user's first name.
        assertEquals("Anna", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        sheet.findViewById(R.id.layoutFuelingRules).performClick();
        assertTrue(StandinBackend.runUntil(() -> StandinBackend.webDialogUrl(map, "/docs/refueling-rules?sessid=") != null));
        String page = StandinBackend.fetch(server, "GET", StandinBackend.webDialogUrl(map, "/docs/refueling-rules"));
        assertTrue(page, page.contains("Refuel only with the fuel card"));
    }

    @Test
    public void aboutUsOpensTheContractAndTheAboutDialogShowsTheVersion() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        openDrawerItem(map, R.id.nav_about_us, null);
        AboutUsActivity about = (AboutUsActivity) StandinBackend.startNext(map);
        about.findViewById(R.id.textContract).performClick();
        // The contract link is awaited and not read at once from the shadow.
        Intent contract = StandinBackend.awaitNextStartedActivity(about);
        assertEquals(Intent.ACTION_VIEW, contract.getAction());
        assertTrue(contract.getDataString().contains("/Content/docs/pdf/contract.pdf?sessid="));
        // Every PDF file starts with the "%PDF" header, so the link must serve a real PDF body.
        assertTrue(StandinBackend.fetch(server, "GET", contract.getDataString()).startsWith("%PDF"));

        View dialog = openDrawerItem(map, R.id.nav_about, "aboutDialog");
        // The version text must begin with the app name followed by a space.
        assertTrue(((TextView) dialog.findViewById(R.id.textView_version)).getText().toString().startsWith(map.getString(R.string.app_name) + " "));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.privace_policy_btn).getVisibility());
    }

    @Test
    public void theDrawerProfileShowsTheSessionUser() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        openDrawerItem(map, R.id.nav_profile, null);
        Activity profile = StandinBackend.startNext(map);
        assertEquals("Anna", ((TextView) profile.findViewById(R.id.textUserFirstName)).getText().toString());
        assertEquals("anna@example.test", ((TextView) profile.findViewById(R.id.textEmail)).getText().toString());
    }

    @Test
    public void theDrawerTutorialGoesThroughItsThreePagesAndCloses() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        openDrawerItem(map, R.id.nav_tutorial, null);
        Activity tutorial = StandinBackend.startNext(map);
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        // Next is clicked on pages 0, 1 and 2. The third click, on the last page, must close the
        // tutorial.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            tutorial.findViewById(R.id.next_button).performClick();
        }
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void theBonusBalanceOpensTheNextAppPurchasePage() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        map.findViewById(R.id.textBonuses).performClick();
        NextAppActivity nextApp = (NextAppActivity) StandinBackend.startNext(map);

        WebView web = nextApp.findViewById(R.id.webView);
        // getLastLoadedUrl gives the URL the activity loaded when it started.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/nextapp/purchase-bonuses", url);
        assertTrue(StandinBackend.fetch(server, "GET", url).contains("Anna, bonus balance 1000.00"));
        // The interface registered under the name "bridge" must expose a user state that carries
        // the promo code.
        NextAppJavaScriptInterface bridge = (NextAppJavaScriptInterface) shadowOf(web).getJavascriptInterface("bridge");
        assertTrue(bridge.getUserState().contains("ANNA100"));
    }

    @Test
    public void theMagicButtonOpensItsPopup() throws Exception {
        MapActivity map = (MapActivity) StandinBackend.startSignedIn(server, "+7 900 000-00-04");
        View info = map.findViewById(R.id.button_info);
        // The click is only made once the info button has turned visible.
        assertTrue(StandinBackend.runUntil(() -> info.getVisibility() == View.VISIBLE));
        info.performClick();

        assertTrue(StandinBackend.runUntil(() -> StandinBackend.webDialogUrl(map, "/magic?sessid=") != null));
        String page = StandinBackend.fetch(server, "GET", StandinBackend.webDialogUrl(map, "/magic"));
        assertNotNull(page);
        assertTrue(page, page.contains("20% off night rides"));
    }
}
