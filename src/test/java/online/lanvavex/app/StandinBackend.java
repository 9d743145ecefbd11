package online.lanvavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.di.Injector;
import standin.backend.BackendServer;

/** Starts the stand-in backend on a free port and points the app at it through its own tech base-URL setting. */
public final class StandinBackend {
    private StandinBackend() {
    }

    public static BackendServer start() throws Exception {
        // A device has an ANDROID_ID, which the backend's device header carries; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BackendServer server = BackendServer.start(0);
        UserSettingsRepository settings = Injector.getInstance().provideApplicationComponent().getUserSettingsRepository();
        settings.setIsTechModeEnabled(true);
        settings.setTechBaseUrl(server.baseUrl());
        Injector.getInstance().destroyConfigComponent();
        return server;
    }

    /** Runs the main looper until the activity starts another one (null after 15 s). */
    public static Intent awaitNextStartedActivity(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }
}
