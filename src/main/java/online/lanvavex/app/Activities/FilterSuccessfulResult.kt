/*
 * Lets through only results with RESULT_OK, so cancelled camera runs reach no consumer.
 */
package online.lanvavex.app.Activities

import android.app.Activity
import io.reactivex.functions.Predicate
import rx_activity_result2.Result

internal object FilterSuccessfulResult : Predicate<Result<MapActivity>> {
    override fun test(it: Result<MapActivity>) = it.resultCode() == Activity.RESULT_OK
}
