package online.lanvavex.app.data.net

/**
 * Holds the action and the caller's callback so a response body can be routed back to that caller.
 */
internal class CallApiRequestBodyResponseHandler(
  private val action: CallApiRequestBodyAction,
  private val responseCallback: RestApi.ResponseCallback<*>
) : Function1<@ParameterName(name = "responseBody") String, Unit> {

	override fun invoke(responseBody: String) {
		BackendServiceKt.gson
		// The response type is only known where callApiRequestBody is inlined
		throw NullPointerException()
	}
}
