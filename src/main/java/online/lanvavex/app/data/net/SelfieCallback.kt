/*
 * Adapts a REST callback carrying UserData to an RxJava single. Success and failure both complete
 * the single through onSuccess, as Result.Success or Result.Error.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import online.lanvavex.app.DataModels.UserData

internal class SelfieCallback(private val emitter: SingleEmitter<BackendServiceKt.Result<UserData>>) : RestApi.ResponseCallback<UserData> {

    override fun onSuccess(responseData: UserData) {
        emitter.onSuccess(BackendServiceKt.Result.Success(responseData))
    }

    override fun onDataNotAvailable(code: Int, msg: String?) {
        emitter.onSuccess(BackendServiceKt.Result.Error(code, msg))
    }
}
