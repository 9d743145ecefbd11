/*
 * Function object that, when invoked with a response callback, issues the radar request through
 * backend.callApi. It passes a PutRadarResponseParser bound to the same callback. The url, method,
 * body and log flag are fixed at construction, so every invocation repeats the same request.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody
import online.lanvavex.app.DataModels.radar.PutRadarResponse

internal class PutRadarApiCall(val backend: BackendServiceKt,
                              private val url: String,
                              private val method: BackendServiceKt.Method,
                              private val requestBody: RequestBody,
                              private val log: Boolean) : (RestApi.ResponseCallback<PutRadarResponse>) -> Unit {
    override fun invoke(responseCallback: RestApi.ResponseCallback<PutRadarResponse>) {
        backend.callApi(url, method, requestBody, responseCallback, PutRadarResponseParser(this, responseCallback), log)
    }

}
