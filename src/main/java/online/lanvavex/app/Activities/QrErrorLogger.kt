package online.lanvavex.app.Activities

import android.util.Log

import io.reactivex.functions.Consumer

internal object QrErrorLogger: Consumer<Throwable> {
	/**
	 * Logs the message only, without the stack trace, unlike LanvaVexErrorLogger.
	 */
	override fun accept(e: Throwable): Unit = run { Log.e("QR_ERROR", e.localizedMessage ?: e.toString()) }
}
