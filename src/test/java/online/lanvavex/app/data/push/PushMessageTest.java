package online.lanvavex.app.data.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.jakewharton.rxrelay2.BehaviorRelay;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;
import online.lanvavex.app.data.push.firebase.LanvavexFirebaseMessagingService;
import online.lanvavex.app.data.push.huawei.LanvavexHuaweiPushService;
import online.lanvavex.app.presentation.activity.SmsVerificationActivity;
import standin.host.PushDelivery;

/** A radar's "car found" push shows a notification that opens the app, and the map tells the user and selects the car; the captcha push answers the sign-in captcha. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends StandinBackendTest {

    @After
    public void forgetTheFoundCar() {
        // The relay keeps the last car for whoever subscribes next.
        LanvavexHuaweiPushService.Companion.setCarFoundRelay(BehaviorRelay.create());
    }

    @Test
    public void aCarFoundPushNotifiesAndTheMapSaysSo() throws Exception {
        Activity map = StandinBackend.startSignedIn(server, "+7 900 000-00-01");

        PushDelivery.deliver(Map.of("messageType", "Radar.CarFound", "carId", "102"), "Car found", "A car is near you");
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Car found", shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(StandinBackend.runUntil(() -> map.getString(R.string.car_found_notification).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(StandinBackend.runUntil(() -> ((MapActivity) map).mapPresenter.getSelectedCar() != null
                && "102".equals(((MapActivity) map).mapPresenter.getSelectedCar().getId())));
    }

    @Test
    public void aCarFoundPushWhileNoScreenRunsStartsTheAppAndTheMapSelectsTheCar() throws Exception {
        StandinBackend.signIn(server, "+7 900 000-00-01");
        Field launched = LoadingActivity.class.getDeclaredField("launched"); // as in a new process: no screen has run
        launched.setAccessible(true);
        launched.setBoolean(null, false);

        PushDelivery.deliver(Map.of("carId", "102"), null, null);

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), start.getComponent().getClassName());
        MapActivity map = (MapActivity) StandinBackend.startNext(Robolectric.buildActivity(LoadingActivity.class, start).setup().get());
        assertTrue(StandinBackend.runUntil(() -> map.mapPresenter.getSelectedCar() != null && "102".equals(map.mapPresenter.getSelectedCar().getId())));
    }

    @Test
    public void theCaptchaPushAnswersTheSignInCaptcha() throws Exception {
        Activity login = askForTheCodeAndAnswerTheCaptchaByPush();

        assertEquals(SmsVerificationActivity.class, StandinBackend.startNext(login).getClass());
        assertTrue(server.lastSmsCode("+7 900 000-00-01") != null);
        assertEquals(View.GONE, login.findViewById(R.id.captchaContainer).getVisibility());
    }

    @Test
    public void theCaptchaScreenStaysHiddenOnceThePushHasAnsweredIt() throws Exception {
        Activity login = askForTheCodeAndAnswerTheCaptchaByPush();
        shadowOf(Looper.getMainLooper()).idle();

        Thread.sleep(3_500); // no further push within the three seconds the screen waits for one
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, login.findViewById(R.id.captchaContainer).getVisibility());
    }

    /** With the captcha on at sign-in, asks for the SMS code and delivers the captcha's answer by push; returns the login screen. */
    private Activity askForTheCodeAndAnswerTheCaptchaByPush() throws Exception {
        server.stop();
        server = StandinBackend.start(data -> data.replace("\"useCaptchaOnSignIn\": false", "\"useCaptchaOnSignIn\": true"));
        Activity login = StandinBackend.requestTheSmsCode("+7 900 000-00-01");
        // The screen waits for the captcha's answer in a push while its submit button is off. It subscribes
        // on an io thread, and the relay drops a push that comes before that.
        assertTrue(StandinBackend.runUntil(() -> server.pendingCaptcha() != null && !login.findViewById(R.id.submitButton).isClickable()
                && LanvavexFirebaseMessagingService.Companion.getCaptchaRelay().hasObservers()));
        PushDelivery.deliverFirebase(Map.of("capcha", server.pendingCaptcha()));
        return login;
    }
}
