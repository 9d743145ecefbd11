/*
 * Builds the tariff switch path from the given id and starts the request when an RxJava single is
 * subscribed. When offline, it reports code 3 at once; otherwise it queues a SwitchTariffRunnable
 * on the backend's network executor.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.SwitchTariffResponse

internal class SwitchTariffSubscriber(val backend: BackendServiceKt,
                                     private val id: String?) : SingleOnSubscribe<BackendServiceKt.Result<SwitchTariffResponse>> {

    override fun subscribe(emitter: SingleEmitter<BackendServiceKt.Result<SwitchTariffResponse>>) {
        // For id 42 the path is /profile/setCurrentOrganization?id=42; the id is inserted as is,
        // and a null id becomes the text null.
        val url = "/profile/setCurrentOrganization?id=$id"
        val callback = SwitchTariffCallback(emitter)
        val connectivityService = backend.networkConnectivityService
        if (!connectivityService.isConnected) {
            // When offline, code 3 reaches the callback through the backend, and the url is logged
            // with status 0.
            backend.onDataNotAvailable(3, null, callback)
            ApplicationDebugLogger.logResponse(url, 0, "no internet connection")
        } else {
            backend.networkExecutor.execute(SwitchTariffRunnable(this, url, callback))
        }
    }

}
