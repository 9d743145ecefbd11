/*
 * Maps a scan result to a rent request by reading the string extra stored under
 * QrActivity.KEY_CODE and passing it to the presenter's rentByQrCode.
 */
package online.lanvavex.app.Activities

import io.reactivex.Single
import io.reactivex.functions.Function
import online.lanvavex.app.DataModels.RentByQrResponse
import online.lanvavex.app.data.net.BackendServiceKt
import rx_activity_result2.Result

class RentByScannedQr(private val activity: MapActivity) :
        Function<Result<MapActivity>, Single<BackendServiceKt.Result<RentByQrResponse>>> {
    /**
     * Loading is shown on subscribe and hidden in doFinally, so it clears after success, error or
     * disposal.
     */
    override fun apply(it: Result<MapActivity>) = activity.mapPresenter
            .rentByQrCode(it.data().getStringExtra(QrActivity.KEY_CODE))
            .doOnSubscribe { activity.showLoading(true) }
            .doFinally { activity.showLoading(false) }
}
