/*
 * Shows a short "Camera access denied" toast only when the received flag is false, using the
 * activity's application context.
 */
package online.lanvavex.app.Activities

import android.widget.Toast
import io.reactivex.functions.Consumer

class CameraDeniedToast(private val activity: MapActivity) : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        if (!b) {
            Toast.makeText(activity.applicationContext, "Camera access denied", Toast.LENGTH_SHORT).show()
        }
    }
}
