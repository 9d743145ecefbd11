/*
 * Sets the sign-up chat flag in remote config before each test and clears it after. The tests
 * drive ChatRegistrationActivity by searching its recycler's view tree, sending typed answers with
 * the send editor action, and taking photos in RegistrationCameraActivity. That camera gets a
 * generated JPEG through its view's listener list. The main test expects the map and three
 * uploaded documents; the others check where a photo copy is written and that the chat repeats
 * chosen buttons and typed answers as right-hand bubbles. The polling helpers stop after fifteen
 * seconds of wall-clock time.
 */
package online.lanvavex.app.presentation.activity.chatRegistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;
import online.lanvavex.app.StandinBackend;
import online.lanvavex.app.StandinBackendTest;

/** With the sign-up chat on, a phone without an account signs up by answering the bot and taking the photos. */
@RunWith(RobolectricTestRunner.class)
public class ChatRegistrationTest extends StandinBackendTest {

    private static final String PHONE = "+7 900 000-00-06";

    /** The camera is a device: here it hands the view's listeners a generated JPEG as the picture just taken. */
    public static void cameraTakesPicture(CameraView view) throws Exception {
        // A 320×240 image with a filled oval, so that the encoded JPEG is not empty.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(100, 60, 120, 120);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // getDeclaredConstructor with setAccessible reaches the constructor whatever its
        // visibility; the same is done for PictureResult below.
        Constructor<PictureResult.Stub> stubs = PictureResult.Stub.class.getDeclaredConstructor();
        stubs.setAccessible(true);
        PictureResult.Stub stub = stubs.newInstance();
        // The stub's size matches the drawn image, and its format matches the bytes written.
        stub.isSnapshot = true;
        stub.size = new Size(320, 240);
        stub.facing = Facing.BACK;
        stub.format = PictureFormat.JPEG;
        stub.data = jpeg.toByteArray();
        Constructor<PictureResult> results = PictureResult.class.getDeclaredConstructor(PictureResult.Stub.class);
        results.setAccessible(true);
        PictureResult result = results.newInstance(stub);
        // The listeners are read from the view's mListeners field. Each one gets onPictureTaken on
        // the calling thread, which here is the test thread.
        Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.get(view)) ((CameraListener) listener).onPictureTaken(result);
    }

    @Before
    public void publishTheChat() {
        // Set before each test so that the code screen leads to the chat.
        AGConnectConfig.publish("androidSignupChat", true);
    }

    @After
    public void unpublishTheChat() {
        // Cleared so the flag cannot leak into other tests run in the same process.
        AGConnectConfig.publish("androidSignupChat", null);
    }

    /** Runs the main looper, with its clock, so that lists lay out, until the condition holds. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 20 ms and then sleeps 20 ms of real time, so both
        // posted tasks and background threads progress. It returns false after fifteen seconds,
        // which fails the caller's assertTrue.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static View find(View view, Predicate<View> test) {
        // Depth-first and pre-order: a view is tested before its children, the first match is
        // returned, and null means no match.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the chat shows the view and clicks it. */
    private static void click(Activity chat, Predicate<View> test) throws InterruptedException {
        View list = chat.findViewById(R.id.registrationRecycler);
        // The wait ensures the second search finds a view to click.
        assertTrue(until(() -> find(list, test) != null));
        find(list, test).performClick();
    }

    private static Predicate<View> text(String text) {
        // A prefix match, so a message with more text after the given words still matches.
        return v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text);
    }

    private static void answer(Activity chat, String question, String text) throws InterruptedException {
        View list = chat.findViewById(R.id.registrationRecycler);
        assertTrue("no question " + question, until(() -> find(list, text(question)) != null));
        EditText input = chat.findViewById(R.id.registrationEditText);
        input.setText(text);
        // Acts like the keyboard's send key, which is what submits the answer.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static void takePhotos(Activity chat, String question, int count) throws Exception {
        View list = chat.findViewById(R.id.registrationRecycler);
        assertTrue("no question " + question, until(() -> find(list, text(question)) != null));
        // After the photo button, the started intents are drained until one targets the camera
        // activity; permission requests and other intents are skipped.
        click(chat, v -> v.getId() == R.id.registrationChatItemPhotoButton);
        ShadowActivity.IntentForResult request = null;
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(chat).getNextStartedActivityForResult();
            if (request != null && request.intent.getComponent() != null
                    && request.intent.getComponent().getClassName().equals(RegistrationCameraActivity.class.getName())) break;
        }
        // Robolectric only records the request, so the camera is built from its intent.
        Activity camera = Robolectric.buildActivity(RegistrationCameraActivity.class, request.intent).setup().get();
        // For each photo: press capture, feed a picture, wait for the check footer, then confirm.
        // After count photos the camera is expected to finish.
        for (int i = 0; i < count; i++) {
            camera.findViewById(R.id.registrationCameraCapture).performClick();
            cameraTakesPicture(camera.findViewById(R.id.registrationCameraView));
            assertTrue(until(() -> camera.findViewById(R.id.registrationCameraFooterCheck).getVisibility() == View.VISIBLE));
            camera.findViewById(R.id.registrationCameraOk).performClick();
        }
        assertTrue(camera.isFinishing());
        // Hands the camera's result back for the recorded request, as the system would on return.
        shadowOf(chat).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void theBotsQuestionsAndPhotosRegisterTheUserAndOpenTheMap() throws Exception {
        Activity verification = StandinBackend.enterTheSmsCode(server, PHONE);
        Activity chat = StandinBackend.startNext(verification);
        assertEquals(ChatRegistrationActivity.class, chat.getClass());

        click(chat, text("Let's go"));
        answer(chat, "What is your first name?", "Olga");
        answer(chat, "And your surname, Olga?", "Kuznetsova");
        answer(chat, "Your e-mail for receipts?", "olga@example.test");
        takePhotos(chat, "Now take photos of your driving licence.", 2);
        takePhotos(chat, "And a selfie holding the licence.", 1);
        while (shadowOf(chat).getNextStartedActivity() != null) ; // the camera screens and their permission requests
        click(chat, text("Find a car"));

        assertEquals(MapActivity.class, StandinBackend.startNext(chat).getClass());
        Map<String, Integer> documents = server.documentSizes(PHONE);
        // Checks the three names and their iteration order.
        assertEquals("[licence_front, licence_back, selfie]", documents.keySet().toString());
        assertTrue(documents.values().stream().allMatch(size -> size > 0));
    }

    /** The PNG files in the folder and its subfolders. */
    private static long pngs(File dir) {
        // listFiles gives null for a missing folder or for a plain file, which counts as 0.
        File[] files = dir.listFiles();
        if (files == null) return 0;
        return Arrays.stream(files).mapToLong(f -> f.isDirectory() ? pngs(f) : f.getName().endsWith(".png") ? 1 : 0).sum();
    }

    @Test
    public void aDocumentPhotosCopyStaysInTheAppsOwnPhotoFolder() throws Exception {
        // The camera is opened directly with a single photo parameter, without going through the
        // chat.
        Activity camera = Robolectric.buildActivity(RegistrationCameraActivity.class, RegistrationCameraActivity.Companion.newIntent(
                List.of(new RegistrationCameraActivity.Parameters.Registration.Photo("Passport", "passport", "passport")))).setup().get();
        camera.findViewById(R.id.registrationCameraCapture).performClick();
        cameraTakesPicture(camera.findViewById(R.id.registrationCameraView));

        File external = camera.getExternalFilesDir(null), own = RegistrationCameraActivity.Companion.getPhotoDir(camera);
        assertTrue(until(() -> pngs(external) + pngs(own) > 0)); // the copy is written in the background
        // A copy has appeared somewhere, and none is in the external files folder, so it is in the
        // app's own folder.
        assertEquals(0, pngs(external));
    }

    @Test
    public void theChatRepeatsTheChosenButtonAndTheTypedAnswer() throws Exception {
        Activity chat = StandinBackend.startNext(StandinBackend.enterTheSmsCode(server, PHONE));
        View list = chat.findViewById(R.id.registrationRecycler);
        // Right-hand bubbles hold the user's replies, and this predicate is combined with a text
        // prefix below.
        Predicate<View> reply = v -> v.getId() == R.id.registrationChatItemBubbleRightText;
        click(chat, text("Later"));
        assertTrue(until(() -> find(list, reply.and(text("Later"))) != null));
        // Starting over and then going on checks that a typed answer is repeated too, not only a
        // chosen button.
        click(chat, text("Start over"));
        click(chat, text("Let's go"));
        answer(chat, "What is your first name?", "Olga");
        assertTrue(until(() -> find(list, reply.and(text("Olga"))) != null));
    }
}
