// Stand-in for the Android host (not a device): starts the stand-in backend, builds the application, starts the
// launcher LoadingActivity under Robolectric, runs the main looper and follows the activities that the app starts,
// printing each screen and saving a picture of it under target/screens/. Run it with the README's start command.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import online.lanvavex.app.Activities.LoadingActivity;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    private static final long QUIET_MS = Long.getLong("host.quietMs", 8000);
    private static final int MAX_SCREENS = Integer.getInteger("host.maxScreens", 8);

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start(Integer.getInteger("host.port", 8080));
        // a device has an ANDROID_ID (the backend's device header carries it); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        try {
            Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            for (int n = 1; screen != null && n <= MAX_SCREENS; n++) {
                show(n, screen);
                screen = follow(screen);
            }
        } finally {
            backend.stop();
        }
    }

    /** Runs the main looper until the activity starts another one, or nothing happens for a while. */
    private static Activity follow(Activity activity) throws Exception {
        long quietUntil = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(int n, Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("SCREEN " + n + ": " + name);
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", n, name)))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
