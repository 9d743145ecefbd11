// Stand-in for a piece of the Android host: on a device, a Resources object built with the old public constructor
// (as the app's LanvaVexResourcesKt is) finds the framework's own drawable classes through the system class loader.
// Under Robolectric that loader holds the uninstrumented android-all jar, so such a class (e.g. a ProgressBar's
// AnimationScaleListDrawable) is no Drawable to the sandbox. This shadow loads it where the framework's Drawable lives.
package standin.host;

import android.graphics.drawable.Drawable;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Drawable.class.getClassLoader().loadClass(className).asSubclass(Drawable.class)
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InflateException("Class is not a Drawable " + className);
        }
    }
}
