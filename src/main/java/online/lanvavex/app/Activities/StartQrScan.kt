/*
 * Launches QrActivity through RxActivityResult for each incoming flag, ignoring its value, and
 * emits the activity's result as an Observable.
 */
package online.lanvavex.app.Activities

import io.reactivex.Observable
import io.reactivex.functions.Function
import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

class StartQrScan(private val activity: MapActivity) :
        Function<Boolean, Observable<Result<MapActivity>>> {
    override fun apply(it: Boolean) = RxActivityResult.on(activity).startIntent(QrActivity.newIntent())
}
