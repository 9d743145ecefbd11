/*
 * Sends a 3-D Secure post through service.callApi with the stored URL, method, request body and
 * log flag. Post3DsResponseHandler receives the response text and uses the public service field to
 * return the parsed Post3DsResponse.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody

import online.lanvavex.app.DataModels.post3ds.Post3DsResponse

internal class Post3DsAction(
  val service: BackendServiceKt,
  private val url: String,
  private val method: BackendServiceKt.Method,
  private val requestBody: RequestBody,
  private val log: Boolean
) : Function1<@ParameterName(name = "responseCallback") RestApi.ResponseCallback<Post3DsResponse>, Unit> {

	override fun invoke(responseCallback: RestApi.ResponseCallback<Post3DsResponse>) {
		service.callApi(url, method, requestBody, responseCallback, Post3DsResponseHandler(
			this,
			responseCallback
		), log)
	}
}
