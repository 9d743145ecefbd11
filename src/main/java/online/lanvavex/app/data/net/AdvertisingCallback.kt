/*
 * Adapts a REST response callback to an RxJava single. Success and failure both complete the
 * single through onSuccess, as Result.Success or Result.Error, so this callback never signals
 * onError.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter

internal class AdvertisingCallback(private val emitter: SingleEmitter<BackendServiceKt.Result<Unit>>) : RestApi.ResponseCallback<Unit> {

    override fun onSuccess(responseData: Unit) {
        emitter.onSuccess(BackendServiceKt.Result.Success(responseData))
    }

    override fun onDataNotAvailable(code: Int, msg: String?) {
        emitter.onSuccess(BackendServiceKt.Result.Error(code, msg))
    }
}
