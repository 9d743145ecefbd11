package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * Terminal error handler: logs under the LanvaVex tag with the full stack trace.
 */
object OnCreate20LogError3 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("LanvaVex", e.localizedMessage, e)
    }
}
