/*
 * Calls RestApi.makeZeroBalance and relays its answer. Success carries no data, and a failure
 * passes only the backend's message, possibly null, to onError and drops the code.
 */
package online.lanvavex.app.domain.interactor

import online.lanvavex.app.data.net.RestApi

/**
 * Pays the negative balance off from the default bank card.
 */
class PayDebtUseCase(private val restApi: RestApi) {

    fun execute(callback: Callback) {
        restApi.makeZeroBalance(object : RestApi.ResponseCallback<Unit> {
            override fun onSuccess(data: Unit) = callback.onSuccess()
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onError(message)
        })
    }

    interface Callback {
        fun onSuccess()
        fun onError(informError: String?)
    }
}
