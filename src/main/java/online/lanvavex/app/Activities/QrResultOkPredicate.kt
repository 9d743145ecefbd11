/*
 * Keeps only activity results whose result code is RESULT_OK and drops every other result code.
 */
package online.lanvavex.app.Activities

import android.app.Activity
import io.reactivex.functions.Predicate
import rx_activity_result2.Result

object QrResultOkPredicate :
        Predicate<Result<MapActivity>> {
    override fun test(it: Result<MapActivity>) = it.resultCode() == Activity.RESULT_OK
}
