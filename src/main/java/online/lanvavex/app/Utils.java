package online.lanvavex.app;

import android.content.Context;
import android.util.TypedValue;

import java.lang.reflect.Field;

public class Utils {

    public static String KEY_GOOGLE_MAPS = "";

    public static void checkNonNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /** The id of the resource field with this name in the R class given, or -1 when there is none. */
    public static int getResId(String name, Class<?> c) {
        try {
            Field field = c.getDeclaredField(name);
            return field.getInt(field);
        } catch (Exception e) {
            return -1;
        }
    }

    /** The string resource with this name, or def when there is none. */
    public static String getStringByName(Context context, String name, String def) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? def : context.getString(id);
    }

    public static float pixelsFromDp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
