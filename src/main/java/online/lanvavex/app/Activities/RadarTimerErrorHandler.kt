/*
 * Error consumer that logs a throwable with its stack trace under the LanvaVex tag.
 */
package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

internal object RadarTimerErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Log.e("LanvaVex", t!!.localizedMessage, t)
    }
}
