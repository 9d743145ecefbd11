/*
 * Decodes the signup answer response text into an AnswerResponse with the shared Gson instance,
 * logs it, and hands it to the service's onSuccess for the caller's callback.
 */
package online.lanvavex.app.data.net

import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.utils.KotlinUtils

internal class PostSignupAnswerResponseHandler(
  private val action: PostSignupAnswerAction,
  private val responseCallback: RestApi.ResponseCallback<AnswerResponse>
) : Function1<@ParameterName(name = "responseBody") String, Unit> {

	override fun invoke(responseBody: String) {
		// The try covers only logging, so an exception thrown while parsing here propagates out of
		// invoke.
		val answerResponse = BackendServiceKt.gson.fromJson(responseBody, AnswerResponse::class.java)
		try {
			KotlinUtils.log("parsed response: $answerResponse")
		} catch (exc: Exception) {
			KotlinUtils.logException(exc)
		}
		action.service.onSuccess(answerResponse, responseCallback)
	}
}
