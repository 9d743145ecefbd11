package online.lanvavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.data.net.RestApi;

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

    /** Runs the main looper until the activity starts one of the given type (for a result or not); null after 15 s. */
    public static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<? extends Activity> type) throws InterruptedException {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        runUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds; false after 15 s. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Signs the user in by the code that the backend sent, then starts the app from LoadingActivity and returns the screen it opens (MapActivity). */
    public static Activity startSignedIn(BackendServer server, String phone) throws Exception {
        RestApi restApi = Injector.getInstance().provideConfigComponent().getBackendService();
        AtomicReference<Object> answer = new AtomicReference<>();
        restApi.requestSmsToken(phone, null, callback(answer));
        runUntil(() -> answer.get() != null);
        answer.set(null);
        restApi.smsSignIn(phone, server.lastSmsCode(phone), callback(answer));
        runUntil(() -> answer.get() != null);
        if (!(answer.get() instanceof SessionData) || !((SessionData) answer.get()).getLoggedIn()) {
            throw new AssertionError("not signed in: " + answer.get());
        }
        return startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    /** Builds and shows the activity that the given one starts next. */
    public static Activity startNext(Activity activity) throws Exception {
        Intent next = awaitNextStartedActivity(activity);
        if (next == null) throw new AssertionError("no next screen after " + activity);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static <T> RestApi.ResponseCallback<T> callback(AtomicReference<Object> answer) {
        return new RestApi.ResponseCallback<T>() {
            @Override
            public void onSuccess(T value) {
                answer.set(value);
            }

            @Override
            public void onDataNotAvailable(int code, String message) {
                answer.set(code + " " + message);
            }
        };
    }
}
