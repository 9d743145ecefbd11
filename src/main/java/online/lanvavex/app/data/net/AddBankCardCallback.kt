/*
 * Wraps one card-adding request so that it can be run later against a response callback. Invoking
 * it passes the stored URL, method, body and log flag to backendService.callApi, along with a
 * parser that turns the JSON reply into a CardResponse and hands it to onSuccess.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody
import online.lanvavex.app.DataModels.addbankcard.CardResponse
import online.lanvavex.app.utils.KotlinUtils

class AddBankCardCallback(
    private val backendService: BackendServiceKt,
    private val url: String,
    private val method: BackendServiceKt.Method,
    private val requestBody: RequestBody,
    private val log: Boolean
)  : (RestApi.ResponseCallback<CardResponse>) -> Unit {
    override fun invoke(responseCallback: RestApi.ResponseCallback<CardResponse>) {
        backendService.callApi(
            url,
            method,
            requestBody,
            responseCallback,
            { responseJson: String ->
                val response = BackendServiceKt.gson.fromJson(responseJson, CardResponse::class.java)
                // Only the logging is guarded, so a failure while printing the parsed object still
                // lets onSuccess run.
                try {
                    KotlinUtils.log("parsed response: $response")
                } catch (e: Exception) {
                    KotlinUtils.logException(e)
                }
                backendService.onSuccess(response, responseCallback)
            }, log
        )
    }
}
