package online.lanvavex.app.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;

/**
 * The slides of the branding's translation table: on a first start the onboarding comes before the login, Next
 * goes through it to the login screen; signed in, news comes before the map. The slides are read once per process, so
 * this class runs in a sandbox of its own (the instrumented package only sets it apart from the other tests' sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "standin.onboarding")
public class SlidesTest extends StandinBackendTest {

    @Before
    public void startForTheFirstTime() {
        Preferences.INSTANCE.setFirstRun(true);
    }

    private void putSlides(String prefix, int count) {
        for (int i = 1; i <= count; i++) {
            server.putTranslation(prefix + "Title" + i, "Slide " + i);
            server.putTranslation(prefix + "Description" + i, "About slide " + i);
            server.putTranslation(prefix + "ImageUrl" + i, server.baseUrl() + "/img/slide" + i + ".png");
        }
    }

    @Test
    public void aFirstStartShowsTheOnboardingSlidesThenTheLogin() throws Exception {
        putSlides("onboarding", 2);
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

    @Test
    public void newsComesBeforeTheMapAndSkipGoesOn() throws Exception {
        putSlides("news", 1);
        Activity slides = StandinBackend.startSignedIn(server, "+7 900 000-00-01");
        assertTrue("not the news: " + slides, slides instanceof SlideshowActivity);

        slides.findViewById(R.id.slideshowSkip).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MapActivity.class.getName(), shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }
}
