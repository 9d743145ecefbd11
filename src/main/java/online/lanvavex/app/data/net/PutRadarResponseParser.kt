/*
 * Turns a response body string into a PutRadarResponse using the shared Gson instance. It then
 * hands the result to the callback through the backend's onSuccess, reaching the backend via the
 * owning api call.
 */
package online.lanvavex.app.data.net

import online.lanvavex.app.DataModels.radar.PutRadarResponse
import online.lanvavex.app.utils.KotlinUtils

internal class PutRadarResponseParser(private val apiCall: PutRadarApiCall,
                                     private val responseCallback: RestApi.ResponseCallback<PutRadarResponse>) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        // This parse is outside the try, so a Gson exception propagates to whoever invoked the
        // parser; only the logging step is guarded.
        val responseData = BackendServiceKt.gson.fromJson(responseBody, PutRadarResponse::class.java)
        try {
            KotlinUtils.log("parsed response: $responseData")
        } catch (ex: Exception) {
            KotlinUtils.logException(ex)
        }
        apiCall.backend.onSuccess(responseData, responseCallback)
    }
}
