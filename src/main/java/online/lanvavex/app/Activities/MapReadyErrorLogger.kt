package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * Error consumer: logs the throwable with stack trace under LanvaVex.
 */
object MapReadyErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("LanvaVex", e.localizedMessage, e)
    }
}
