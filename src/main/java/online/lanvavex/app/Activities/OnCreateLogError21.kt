package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * Logs a stream's terminal error, stack trace included, under the LanvaVex tag.
 */
object OnCreateLogError21 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("LanvaVex", e.localizedMessage, e)
    }
}
