package online.lanvavex.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Stands in for another brand build: the bools that its bools file sets read true, the other values are this build's. */
@Implements(Resources.class)
public abstract class BrandBuild extends ShadowResources {
    private final Set<Integer> setBools;

    @RealObject
    private Resources resources;

    protected BrandBuild(Integer... setBools) {
        this.setBools = Set.of(setBools);
    }

    @Implementation
    protected boolean getBoolean(int id) {
        return setBools.contains(id) || reflector(Bools.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Bools {
        @Direct
        boolean getBoolean(int id);
    }
}
