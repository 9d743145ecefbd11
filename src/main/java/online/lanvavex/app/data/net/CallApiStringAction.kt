/*
 * Runs a backend call whose result is delivered as raw text. invoke turns the optional payload
 * into a request body and hands the call to service.callApi. A CallApiStringResponseHandler then
 * forwards the body unchanged. The service is left public so that handler can reach it.
 */
package online.lanvavex.app.data.net

internal class CallApiStringAction(
  val service: BackendServiceKt,
  private val payload: BackendServiceKt.Payload?,
  private val url: String,
  private val method: BackendServiceKt.Method
) : Function1<@ParameterName(name = "responseCallback") RestApi.ResponseCallback<String>, Unit> {

	override fun invoke(responseCallback: RestApi.ResponseCallback<String>) {
		val requestBody = if (payload != null) service.payloadToRequestBody(payload) else null
		service.callApi(url, method, requestBody, responseCallback, CallApiStringResponseHandler(
			this,
			responseCallback
		))
	}
}
