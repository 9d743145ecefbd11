/*
 * Passes the raw response text straight to the service's onSuccess for the String callback, with
 * no parsing step.
 */
package online.lanvavex.app.data.net

internal class CallApiStringResponseHandler(
  private val action: CallApiStringAction,
  private val responseCallback: RestApi.ResponseCallback<String>
) : Function1<@ParameterName(name = "responseBody") String, Unit> {

	override fun invoke(responseBody: String) {
		action.service.onSuccess(responseBody, responseCallback)
	}
}
