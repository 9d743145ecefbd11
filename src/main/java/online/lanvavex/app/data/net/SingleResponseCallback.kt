package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter

/**
 * Both outcomes go through emitter.onSuccess; failures become Result.Error carrying the code and
 * message.
 */
internal class SingleResponseCallback<T>(private val emitter: SingleEmitter<BackendServiceKt.Result<T>>) : RestApi.ResponseCallback<T> {

    override fun onSuccess(data: T) {
        emitter.onSuccess(BackendServiceKt.Result.Success(data))
    }

    override fun onDataNotAvailable(code: Int, message: String?) {
        emitter.onSuccess(BackendServiceKt.Result.Error(code, message))
    }
}
