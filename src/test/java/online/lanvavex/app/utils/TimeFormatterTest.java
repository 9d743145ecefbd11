/*
 * Checks TimeFormatter.minutesToFormat with the app's own clipped day, hour and minute words read
 * from resources, so the expected strings hold whatever those words are.
 */
package online.lanvavex.app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import online.lanvavex.app.R;

/**
 * Uses the plain android.app.Application, so Robolectric does not create the app's own application
 * class for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeFormatterTest {

    @Test
    public void formatsMinutesWithTheAppsOwnUnitWords() {
        Context context = RuntimeEnvironment.getApplication();
        String d = context.getString(R.string.day_word_clipped);
        String h = context.getString(R.string.hour_word_clipped);
        String m = context.getString(R.string.minute_word_clipped);

        // 1500 minutes is 1440 (one day) plus 60 (one hour); a zero minutes part is left out
        // rather than shown as "0".
        assertEquals("1 " + d + " 1 " + h, TimeFormatter.Companion.minutesToFormat(1500, d, h, m));
        // 125 minutes is 2 hours and 5 minutes, with no day part.
        assertEquals("2 " + h + " 5 " + m, TimeFormatter.Companion.minutesToFormat(125, d, h, m));
        // Zero minutes gives an empty string, not "0" with a unit.
        assertEquals("", TimeFormatter.Companion.minutesToFormat(0, d, h, m));
    }
}
