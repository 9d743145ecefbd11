/*
 * Adapts a REST callback for the rent-by-QR response to an RxJava single. Both outcomes complete
 * the single through onSuccess, as Result.Success or Result.Error, so failures arrive as values
 * rather than as onError.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import online.lanvavex.app.DataModels.RentByQrResponse

internal class RentByQrCallback(private val emitter: SingleEmitter<BackendServiceKt.Result<RentByQrResponse>>) : RestApi.ResponseCallback<RentByQrResponse> {

    override fun onSuccess(responseData: RentByQrResponse) {
        emitter.onSuccess(BackendServiceKt.Result.Success(responseData))
    }

    override fun onDataNotAvailable(code: Int, msg: String?) {
        emitter.onSuccess(BackendServiceKt.Result.Error(code, msg))
    }
}
