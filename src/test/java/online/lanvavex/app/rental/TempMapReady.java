package online.lanvavex.app.rental;

import android.app.Activity;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import com.arellomobile.mvp.MvpDelegate;
import com.jakewharton.rxrelay2.BehaviorRelay;
import kotlin.Unit;
import online.lanvavex.app.Activities.MapActivity;

/** TEMP until the map stand-in lands: what the map-ready callback does, minus the map set-up. */
final class TempMapReady {
    static void ready(Activity map) throws Exception {
        Method d = MapActivity.class.getDeclaredMethod("getMvpDelegate");
        d.setAccessible(true);
        ((MvpDelegate<?>) d.invoke(map)).onAttach();
        Field f = MapActivity.class.getDeclaredField("mapReady");
        f.setAccessible(true);
        ((BehaviorRelay<Unit>) f.get(map)).accept(Unit.INSTANCE);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** TEMP: what a tap on the car's marker calls. */
    static void tapCar(Activity map, String carId) throws Exception {
        MapActivity m = (MapActivity) map;
        m.mapPresenter.refreshData("TEMP");
        online.lanvavex.app.StandinBackend.runUntil(() -> m.mapActivityKt.getCarDatasRelay().getValue() != null);
        for (online.lanvavex.app.DataModels.CarData c : m.mapActivityKt.getCarDatasRelay().getValue())
            if (c.getId().equals(carId)) m.mapPresenter.onCarMarkerClick(c);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
