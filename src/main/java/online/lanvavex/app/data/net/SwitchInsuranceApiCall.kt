/*
 * Function object that, when invoked with a response callback, issues the insurance switch request
 * through backend.callApi. It passes a SwitchInsuranceResponseParser bound to the same callback.
 * The url, method, body and log flag are fixed at construction, so every invocation sends the same
 * request.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody
import online.lanvavex.app.DataModels.SwitchInsuranceResponse

internal class SwitchInsuranceApiCall(val backend: BackendServiceKt,
                                     private val url: String,
                                     private val method: BackendServiceKt.Method,
                                     private val requestBody: RequestBody,
                                     private val log: Boolean) : (RestApi.ResponseCallback<SwitchInsuranceResponse>) -> Unit {
    override fun invoke(responseCallback: RestApi.ResponseCallback<SwitchInsuranceResponse>) {
        backend.callApi(url, method, requestBody, responseCallback, SwitchInsuranceResponseParser(this, responseCallback), log)
    }

}
