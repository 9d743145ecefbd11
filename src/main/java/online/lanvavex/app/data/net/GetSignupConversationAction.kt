/*
 * Requests the signup conversation through service.callApi with the stored URL, method, body and
 * log flag. The response text goes to GetSignupConversationResponseHandler, which uses this
 * action's public service field to report the parsed ChatRegistrationResponse.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody

import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse

internal class GetSignupConversationAction(
  val service: BackendServiceKt,
  private val url: String,
  private val method: BackendServiceKt.Method,
  private val requestBody: RequestBody,
  private val log: Boolean
) : Function1<@ParameterName(name = "responseCallback") RestApi.ResponseCallback<ChatRegistrationResponse>, Unit> {

	override fun invoke(responseCallback: RestApi.ResponseCallback<ChatRegistrationResponse>) {
		service.callApi(url, method, requestBody, responseCallback, GetSignupConversationResponseHandler(
			this,
			responseCallback
		), log)
	}
}
