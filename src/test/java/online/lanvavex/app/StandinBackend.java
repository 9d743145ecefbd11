package online.lanvavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.WebPageDialog.WebPageDialogFragment;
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

    /** The same with a copy of the seed data that the edit changes (another branding, say). */
    public static BackendServer start(UnaryOperator<String> seedData) throws Exception {
        Path data = Files.createTempFile("standin-data", ".json");
        Files.writeString(data, seedData.apply(Files.readString(Paths.get("stubs/backend/data.json"))));
        System.setProperty("standin.data", data.toString());
        try {
            return start();
        } finally {
            System.clearProperty("standin.data");
        }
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
        signIn(server, phone);
        return startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    /** Signs the user in by the code that the backend sent (the app keeps the session), with no screen shown. */
    public static void signIn(BackendServer server, String phone) throws Exception {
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
    }

    /** Starts the app without a session and asks for the SMS code on its login screen; returns that screen, its submit pressed. */
    public static Activity requestTheSmsCode(String phone) throws Exception {
        Activity login = startNext(Robolectric.buildActivity(LoadingActivity.class).setup().get());
        ((EditText) login.findViewById(R.id.phoneNumberEditText)).setText(phone);
        login.findViewById(R.id.submitButton).performClick();
        return login;
    }

    /** Starts the app without a session, signs in on its SMS screens with the code that the backend sent and returns the code screen, its submit pressed. */
    public static Activity enterTheSmsCode(BackendServer server, String phone) throws Exception {
        Activity verification = startNext(requestTheSmsCode(phone));
        ((EditText) verification.findViewById(R.id.editTextSmsCode)).setText(server.lastSmsCode(phone));
        verification.findViewById(R.id.submitButton).performClick();
        return verification;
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

    /** Calls the backend (a path, or a whole URL) with the app's session cookie and returns the answer's body. */
    public static String fetch(BackendServer server, String method, String pathOrUrl) throws IOException {
        return fetch(server, method, pathOrUrl, "");
    }

    /** The same with a JSON body. */
    public static String fetch(BackendServer server, String method, String pathOrUrl, String json) throws IOException {
        URL url = new URL(pathOrUrl.startsWith("http") ? pathOrUrl : server.baseUrl() + pathOrUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", "sessid="
                + Injector.getInstance().provideApplicationComponent().getUserSettingsRepository().getSessionId());
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The URL that a web page dialog over the activity loaded in its WebView, when it contains the given part; else null. */
    public static String webDialogUrl(FragmentActivity activity, String part) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View web = f instanceof WebPageDialogFragment && f.getView() != null ? f.getView().findViewById(R.id.webView) : null;
            String url = web == null ? null : shadowOf((WebView) web).getLastLoadedUrl();
            if (url != null && url.contains(part)) return url;
        }
        return null;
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
