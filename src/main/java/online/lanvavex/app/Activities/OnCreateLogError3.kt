package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

/**
 * Error consumer: logs the throwable under the LanvaVex tag, nothing else.
 */
object OnCreateLogError3 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("LanvaVex", e.localizedMessage, e)
    }
}
