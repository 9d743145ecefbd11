/*
 * Adapts a REST callback for the tariff switch response to an RxJava single. Both outcomes
 * complete the single through onSuccess, wrapped as Result.Success or Result.Error, so the single
 * never signals onError.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import online.lanvavex.app.DataModels.SwitchTariffResponse

internal class SwitchTariffCallback(private val emitter: SingleEmitter<BackendServiceKt.Result<SwitchTariffResponse>>) : RestApi.ResponseCallback<SwitchTariffResponse> {
    override fun onSuccess(switchDataResponse: SwitchTariffResponse) {
        emitter.onSuccess(BackendServiceKt.Result.Success(switchDataResponse))
    }

    override fun onDataNotAvailable(code: Int, msg: String?) {
        emitter.onSuccess(BackendServiceKt.Result.Error(code, msg))
    }
}
