package online.lanvavex.app.domain.interactor

import online.lanvavex.app.DataModels.PotentialClient
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.net.RestApi

/**
 * Reports a registration that was left before it was sent, so the backend knows the potential client.
 */
class UnfinishedRegistrationUseCase(private val restApi: RestApi, private val analyticAggregator: AnalyticAggregator) {

    fun execute(client: PotentialClient) {
        restApi.registerPotentialClient(client, object : RestApi.ResponseCallback<Unit> {
            override fun onSuccess(data: Unit) {}
            override fun onDataNotAvailable(code: Int, message: String?) {
                analyticAggregator.writeLog("registerPotentialClient failed: $code $message")
            }
        })
    }
}
