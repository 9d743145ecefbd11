package online.lanvavex.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;
import standin.backend.BackendServer;

/**
 * J5: on a first start, the onboarding slides of the branding's translation table come before the login; Next goes
 * through them to the login screen. The slides are read once per process, so this class runs in a sandbox of its own
 * (the instrumented package only sets it apart from the other tests' sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "standin.onboarding")
public class OnboardingSlidesTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = StandinBackend.start();
        for (int i = 1; i <= 2; i++) {
            server.putTranslation("onboardingTitle" + i, "Slide " + i);
            server.putTranslation("onboardingDescription" + i, "About slide " + i);
            server.putTranslation("onboardingImageUrl" + i, server.baseUrl() + "/img/slide" + i + ".png");
        }
        Preferences.INSTANCE.setFirstRun(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aFirstStartShowsTheOnboardingSlidesThenTheLogin() throws Exception {
        Activity slides = StandinBackend.startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        assertTrue("not the slides: " + slides, slides instanceof SlideshowActivity);
        ViewPager pager = slides.findViewById(R.id.slideshowPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Slide 1", ((TextView) pager.findViewById(R.id.slideshowText)).getText().toString());

        slides.findViewById(R.id.slideshowNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        slides.findViewById(R.id.slideshowNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SmsLoginActivity.class.getName(), shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }
}
