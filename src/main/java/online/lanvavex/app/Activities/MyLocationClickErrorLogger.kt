/*
 * Logs a stream error with its stack trace under the LanvaVex tag, without rethrowing it.
 */
package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

object MyLocationClickErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("LanvaVex", e.localizedMessage, e)
    }
}
