/*
 * Checks the deep-link route from end to end. A browsable VIEW intent with the app's scheme is
 * resolved through the package manager, and the resolved activity is built with that intent. The
 * test then follows the screens it starts until the launcher, with no session, starts the SMS
 * login.
 */
package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;

/** A link with the app's scheme opens DeepLinkDefaultActivity, which hands the link on and starts the app from LoadingActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends StandinBackendTest {

    @Test
    public void aLinkWithTheAppsSchemeStartsTheAppFromLoading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The URI is built from the scheme resource, so a brand with another scheme still
        // resolves. The promo query only rides along, and no assertion reads it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_scheme) + "://open?promo=SPRING"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving with flags 0 goes through the manifest's intent filters, so null here means no
        // filter matches both the scheme and the browsable category.
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity for the link", handler);
        assertEquals(DeepLinkDefaultActivity.class.getName(), handler.activityInfo.name);

        // setClassName makes the intent explicit, so the built activity receives exactly the link
        // that was resolved.
        Activity linked = Robolectric.buildActivity(DeepLinkDefaultActivity.class, link.setClassName(app, handler.activityInfo.name)).setup().get();
        Activity loading = StandinBackend.startNext(linked);
        assertTrue(linked.isFinishing());
        assertTrue("not the start: " + loading, loading instanceof LoadingActivity);

        Intent next = StandinBackend.awaitNextStartedActivity(loading);
        assertNotNull(next);
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
