/*
 * Posts a signup answer through service.callApi with the stored URL, method, request body and log
 * flag. PostSignupAnswerResponseHandler turns the response text into an AnswerResponse and reports
 * it through this action's public service field.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody

import online.lanvavex.app.DataModels.chat.AnswerResponse

internal class PostSignupAnswerAction(
  val service: BackendServiceKt,
  private val url: String,
  private val method: BackendServiceKt.Method,
  private val requestBody: RequestBody,
  private val log: Boolean
) : Function1<@ParameterName(name = "responseCallback") RestApi.ResponseCallback<AnswerResponse>, Unit> {

	override fun invoke(responseCallback: RestApi.ResponseCallback<AnswerResponse>) {
		service.callApi(url, method, requestBody, responseCallback, PostSignupAnswerResponseHandler(
			this,
			responseCallback
		), log)
	}
}
