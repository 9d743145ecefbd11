/*
 * Starts an advertising request when an RxJava single is subscribed, giving each subscription a
 * fresh AdvertisingCallback bound to its emitter. When offline, it reports code 3 through the
 * backend at once and logs the url. Otherwise it queues an AdvertisingRunnable on the backend's
 * network executor, so the request runs off the subscribing thread.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.AdvertisingRequest

internal class AdvertisingSubscriber(val backend: BackendServiceKt,
                                    val url: String?,
                                    val advertisingRequest: AdvertisingRequest?) : SingleOnSubscribe<BackendServiceKt.Result<Unit>> {
    override fun subscribe(emitter: SingleEmitter<BackendServiceKt.Result<Unit>>) {
        val callback = AdvertisingCallback(emitter)
        val connectivityService = backend.networkConnectivityService
        if (!connectivityService.isConnected) {
            backend.onDataNotAvailable(3, null, callback)
            ApplicationDebugLogger.logResponse(url!!, 0, "no internet connection")
        } else {
            backend.networkExecutor.execute(AdvertisingRunnable(this, callback))
        }
    }
}
