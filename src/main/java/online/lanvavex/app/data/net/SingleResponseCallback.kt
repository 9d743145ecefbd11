package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Both outcomes go through emitter.onSuccess; failures become Result.Error carrying the code and
 * message. A successful body is parsed on the network thread, so its result is handed on on the UI
 * thread, where failures already arrive (as BackendService posts its callbacks).
 */
internal class SingleResponseCallback<T>(private val emitter: SingleEmitter<BackendServiceKt.Result<T>>) : RestApi.ResponseCallback<T> {

    override fun onSuccess(data: T) {
        AndroidSchedulers.mainThread().scheduleDirect { emitter.onSuccess(BackendServiceKt.Result.Success(data)) }
    }

    override fun onDataNotAvailable(code: Int, message: String?) {
        emitter.onSuccess(BackendServiceKt.Result.Error(code, message))
    }
}
