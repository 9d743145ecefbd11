/*
 * Logs a stream's error, stack trace included, under the LanvaVex tag.
 */
package online.lanvavex.app.Activities

import android.util.Log
import io.reactivex.functions.Consumer

object OnCreateLogError29 : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("LanvaVex", e.localizedMessage, e)
    }
}
