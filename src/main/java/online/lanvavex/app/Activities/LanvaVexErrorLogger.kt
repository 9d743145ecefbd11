/*
 * RxJava error consumer that logs each Throwable at error level under the LanvaVex tag, along with
 * its stack trace.
 */
package online.lanvavex.app.Activities

import android.util.Log

import io.reactivex.functions.Consumer

internal object LanvaVexErrorLogger: Consumer<Throwable> {
	override fun accept(e: Throwable): Unit = run { Log.e("LanvaVex", e.localizedMessage, e) }
}
