/*
 * Builds the rent-by-QR query path and starts the request when an RxJava single is subscribed.
 * When offline, it fails at once; otherwise it queues a RentByQrRequestTask on the backend's
 * network executor.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import java.net.URLEncoder
import io.reactivex.SingleOnSubscribe
import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.RentByQrResponse

internal class RentByQrSubscriber(val backend: BackendServiceKt,
                                 private val coordinates: Coordinates?,
                                 private val code: String) : SingleOnSubscribe<BackendServiceKt.Result<RentByQrResponse>> {
    override fun subscribe(emitter: SingleEmitter<BackendServiceKt.Result<RentByQrResponse>>) {
        // Coordinates are optional. For lat 55.7, lon 37.6 and code "A B", the path is
        // /api/rentByQRCode?lat=55.7&lon=37.6&qrCode=A+B; without coordinates it is
        // /api/rentByQRCode?qrCode=A+B. Only the code is URL-encoded.
        val url = "/api/rentByQRCode?" + (if (coordinates == null) "" else "lat=" + coordinates.latitude + "&lon=" + coordinates.longitude + "&") + "qrCode=" + URLEncoder.encode(code, "UTF-8")
        val callback = RentByQrCallback(emitter)
        val connectivityService = backend.networkConnectivityService
        if (!connectivityService.isConnected) {
            // When offline, code 3 goes to the callback through the backend, and the url is logged
            // with status 0.
            backend.onDataNotAvailable(3, null, callback)
            ApplicationDebugLogger.logResponse(url, 0, "no internet connection")
        } else {
            backend.networkExecutor.execute(RentByQrRequestTask(this, url, callback))
        }
    }
}
