package online.lanvavex.app.data.net

import okhttp3.RequestBody

/**
 * Holds the call's arguments but never reads them. invoke() always throws
 * UnsupportedOperationException.
 */
class CallApiPayloadBodyCallback1(
    private val backendService: BackendServiceKt,
    private val url: String,
    private val method: BackendServiceKt.Method,
    private val requestBody: RequestBody,
    private val log: Boolean
) : (RestApi.ResponseCallback<*>) -> Unit {
    override fun invoke(responseCallback: RestApi.ResponseCallback<*>) {
        // The response type is only known where the call is inlined, so this copy cannot run.
        throw UnsupportedOperationException("reified type parameter U required")
    }
}
