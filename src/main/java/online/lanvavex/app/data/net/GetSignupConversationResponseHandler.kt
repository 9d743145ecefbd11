/*
 * Decodes the signup conversation response text into a ChatRegistrationResponse with the shared
 * Gson instance, logs the parsed object, and passes it to the service's onSuccess for the caller's
 * callback.
 */
package online.lanvavex.app.data.net

import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.utils.KotlinUtils

internal class GetSignupConversationResponseHandler(
  private val action: GetSignupConversationAction,
  private val responseCallback: RestApi.ResponseCallback<ChatRegistrationResponse>
) : Function1<@ParameterName(name = "responseBody") String, Unit> {

	override fun invoke(responseBody: String) {
		// Only the logging step is wrapped in try, so an exception from fromJson leaves this
		// handler uncaught.
		val chatRegistrationResponse = BackendServiceKt.gson.fromJson(responseBody, ChatRegistrationResponse::class.java)
		try {
			KotlinUtils.log("parsed response: $chatRegistrationResponse")
		} catch (exc: Exception) {
			KotlinUtils.logException(exc)
		}
		action.service.onSuccess(chatRegistrationResponse, responseCallback)
	}
}
