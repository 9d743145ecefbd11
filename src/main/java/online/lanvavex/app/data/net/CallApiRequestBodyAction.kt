/*
 * Packages the URL, method, prebuilt request body and log flag of a backend call as a function
 * that takes a response callback; invoking it throws and never calls the service.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody

internal class CallApiRequestBodyAction(
  private val service: BackendServiceKt,
  private val url: String,
  private val method: BackendServiceKt.Method,
  private val requestBody: RequestBody,
  private val log: Boolean
) : Function1<@ParameterName(name = "responseCallback") RestApi.ResponseCallback<*>, Unit> {

	override fun invoke(responseCallback: RestApi.ResponseCallback<*>) {
		// The response type is only known where callApiRequestBody is inlined
		throw NullPointerException()
	}
}
