/*
 * Bridges a rates callback to an RxJava Single. Success and failure both complete the Single
 * through onSuccess, carrying either Result.Success or Result.Error with the code and message, so
 * this class never signals onError.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter

import online.lanvavex.app.DataModels.AvailableRates

internal class GetRatesByCarCallback(
  private val emitter: SingleEmitter<BackendServiceKt.Result<AvailableRates>>
) : RestApi.ResponseCallback<AvailableRates> {

	override fun onSuccess(responseData: AvailableRates) {
		emitter.onSuccess(BackendServiceKt.Result.Success(responseData))
	}

	override fun onDataNotAvailable(code: Int, errMsg: String?) {
		emitter.onSuccess(BackendServiceKt.Result.Error(code, errMsg))
	}
}
