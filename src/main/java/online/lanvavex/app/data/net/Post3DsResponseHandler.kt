/*
 * Decodes the response text of the 3-D Secure post into a Post3DsResponse with the shared Gson
 * instance, logs it, and delivers it through the service's onSuccess to the callback.
 */
package online.lanvavex.app.data.net

import online.lanvavex.app.DataModels.post3ds.Post3DsResponse
import online.lanvavex.app.utils.KotlinUtils

internal class Post3DsResponseHandler(
  private val action: Post3DsAction,
  private val responseCallback: RestApi.ResponseCallback<Post3DsResponse>
) : Function1<@ParameterName(name = "responseBody") String, Unit> {

	override fun invoke(responseBody: String) {
		// A body that fails to parse throws from here, because the try below guards only the log
		// call.
		val post3DsResponse = BackendServiceKt.gson.fromJson(responseBody, Post3DsResponse::class.java)
		try {
			KotlinUtils.log("parsed response: $post3DsResponse")
		} catch (exc: Exception) {
			KotlinUtils.logException(exc)
		}
		action.service.onSuccess(post3DsResponse, responseCallback)
	}
}
