/*
 * Starts a rates lookup for one car when a Single is subscribed. It builds the relative URL and
 * wraps the emitter in a GetRatesByCarCallback. It then either queues a GetRatesByCarRunnable on
 * the service's network executor or, when offline, fails at once.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.AvailableRates

internal class GetRatesByCarOnSubscribe(
  val service: BackendServiceKt,
  private val carId: String?
) : SingleOnSubscribe<BackendServiceKt.Result<AvailableRates>> {

	override fun subscribe(emitter: SingleEmitter<BackendServiceKt.Result<AvailableRates>>) {
		// A null carId is written into the query as the text "null" by the string template.
		val url = "/api/rates?carId=$carId"
		val callback = GetRatesByCarCallback(emitter)
		val networkConnectivityService = service.networkConnectivityService
		if (networkConnectivityService.isConnected) {
			service.networkExecutor.execute(GetRatesByCarRunnable(this, url, callback))
			return
		}
		// When offline, no request is made: code 3 goes to service.onDataNotAvailable with this
		// callback, and the log records status 0.
		service.onDataNotAvailable(3, null, callback)
		ApplicationDebugLogger.logResponse(url, 0, "no internet connection")
	}
}
