/*
 * Keeps only activity results whose code is RESULT_OK, so cancelled and other outcomes are
 * dropped.
 */
package online.lanvavex.app.Activities

import android.app.Activity

import io.reactivex.functions.Predicate

import rx_activity_result2.Result

internal object SuccessResultPredicate: Predicate<Result<MapActivity>> {
	override fun test(it: Result<MapActivity>): Boolean = it.resultCode() == Activity.RESULT_OK
}
