package online.lanvavex.app.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;
import online.lanvavex.app.presentation.di.Injector;
import standin.backend.BackendServer;

/** J1: the launcher reads the branding and the session from the backend and routes to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        UserSettingsRepository settings = Injector.getInstance().provideApplicationComponent().getUserSettingsRepository();
        settings.setIsTechModeEnabled(true);
        settings.setTechBaseUrl(server.baseUrl());
        Injector.getInstance().destroyConfigComponent();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withoutASessionTheLauncherOpensTheSmsLogin() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        Intent next = null;
        long end = System.currentTimeMillis() + 15_000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loading).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the launcher started no screen", next);
        assertEquals(SmsLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
