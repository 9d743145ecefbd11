/*
 * Turns a response body string into a SwitchInsuranceResponse with the shared Gson instance. It
 * then delivers the result to the callback through the backend's onSuccess, reaching the backend
 * via the owning api call.
 */
package online.lanvavex.app.data.net

import online.lanvavex.app.DataModels.SwitchInsuranceResponse
import online.lanvavex.app.utils.KotlinUtils

internal class SwitchInsuranceResponseParser(private val apiCall: SwitchInsuranceApiCall,
                                            private val responseCallback: RestApi.ResponseCallback<SwitchInsuranceResponse>) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        // The parse sits outside the try, so a Gson exception propagates to the caller of the
        // parser; only logging is guarded.
        val responseData = BackendServiceKt.gson.fromJson(responseBody, SwitchInsuranceResponse::class.java)
        try {
            KotlinUtils.log("parsed response: $responseData")
        } catch (ex: Exception) {
            KotlinUtils.logException(ex)
        }
        apiCall.backend.onSuccess(responseData, responseCallback)
    }
}
