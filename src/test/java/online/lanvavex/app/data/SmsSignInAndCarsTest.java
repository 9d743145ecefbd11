/*
 * Calls the app's RestApi directly, as built by the Injector's config component, against test
 * servers. The first test runs the SMS sign-in: it requests a code and reads the code the server
 * last recorded for the phone. It then signs in and lists the cars, with each callback awaited
 * through Answer while the main looper runs. The second test starts a raw HTTP server that answers
 * every path with an empty JSON array. It points the tech base URL there and rebuilds the config
 * component, then checks that three Rx calls each end in the same Error result.
 */
package online.lanvavex.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.DataModels.SmsToken;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.net.BackendServiceKt;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.presentation.di.Injector;

/**
 * Through the app's own graph: the tech base URL points the backend at the stand-in server, the
 * user signs in with the code sent by SMS and then reads the cars.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSignInAndCarsTest extends StandinBackendTest {

    private static final String PHONE = "+7 900 000-00-01";

    @Test
    public void signsInBySmsCodeAndReadsTheCars() {
        RestApi restApi = Injector.getInstance().provideConfigComponent().getBackendService();

        Answer<SmsToken> token = new Answer<>();
        restApi.requestSmsToken(PHONE, null, token);
        assertFalse(token.await().getHasReachedMaxAttemptsCount());

        Answer<SessionData> session = new Answer<>();
        // The code is taken from the server's record of the last SMS sent to this phone, as the
        // user would read it.
        restApi.smsSignIn(PHONE, server.lastSmsCode(PHONE), session);
        assertTrue(session.await().getLoggedIn());
        // await returns the stored answer again at once, so calling it twice is fine.
        assertEquals("u1", session.await().user.id);

        Answer<List<CarData>> cars = new Answer<>();
        restApi.getCars(cars);
        assertFalse(cars.await().isEmpty());
        assertFalse(cars.await().get(0).getId().isEmpty());
    }

    @Test
    public void ratesTariffAndQrRentEndWithAnErrorWhenTheAnswerIsNotTheirModel() throws Exception {
        HttpServer wrongBodies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrongBodies.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of "[]".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        wrongBodies.start();
        try {
            Injector.getInstance().provideApplicationComponent().getUserSettingsRepository()
                    .setTechBaseUrl("http://127.0.0.1:" + wrongBodies.getAddress().getPort());
            // Destroying the config component makes the next provideConfigComponent build a
            // backend service after the tech URL has been set, so that service targets this
            // server.
            Injector.getInstance().destroyConfigComponent();
            RestApi restApi = Injector.getInstance().provideConfigComponent().getBackendService();
            // Each slot is filled by its subscriber; null means no result has arrived yet.
            Object[] results = new Object[3];
            restApi.getRatesByCar("c1").subscribe(result -> results[0] = result);
            restApi.switchTariff("1").subscribe(result -> results[1] = result);
            restApi.rentByQrCode("S-0501", null).subscribe(result -> results[2] = result);
            // The runUntil result is not asserted. If any slot stays null, the list comparison
            // below fails anyway.
            StandinBackend.runUntil(() -> results[0] != null && results[1] != null && results[2] != null);
            // Error with code 1 and no message is what each call must yield when the body cannot
            // be read as its model. The comparison relies on Result.Error's equals.
            Object unreadable = new BackendServiceKt.Result.Error<>(1, null);
            assertEquals(Arrays.asList(unreadable, unreadable, unreadable), Arrays.asList(results));
        } finally {
            wrongBodies.stop(0);
        }
    }

    /** A callback whose answer the test waits for while the main looper runs. */
    private static class Answer<T> implements RestApi.ResponseCallback<T> {
        /**
         * Atomic references make a value set on a callback's thread visible to the waiting test
         * thread.
         */
        private final AtomicReference<T> data = new AtomicReference<>();
        private final AtomicReference<String> error = new AtomicReference<>();

        @Override
        public void onSuccess(T value) {
            data.set(value);
        }

        @Override
        public void onDataNotAvailable(int code, String message) {
            // Code and message are joined so that a failed assertion in await shows both.
            error.set(code + " " + message);
        }

        /**
         * Runs the main looper until a value or an error arrives, or 10 seconds pass. It fails on
         * an error or on no answer. Once a value is set, later calls return it immediately.
         */
        T await() {
            long end = System.currentTimeMillis() + 10_000;
            while (data.get() == null && error.get() == null && System.currentTimeMillis() < end) {
                // Idling runs tasks posted to the main looper, where callbacks may be delivered,
                // and yielding lets network threads progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            assertEquals(null, error.get());
            assertNotNull("no answer", data.get());
            return data.get();
        }
    }
}
