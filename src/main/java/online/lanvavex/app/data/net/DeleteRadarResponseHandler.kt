/*
 * Decodes the text of a radar deletion response into a PutRadarResponse with the shared Gson
 * instance, logs it, and hands it to the service's onSuccess for the waiting callback.
 */
package online.lanvavex.app.data.net

import online.lanvavex.app.DataModels.radar.PutRadarResponse
import online.lanvavex.app.utils.KotlinUtils

internal class DeleteRadarResponseHandler(
  private val action: DeleteRadarAction,
  private val responseCallback: RestApi.ResponseCallback<PutRadarResponse>
) : Function1<@ParameterName(name = "responseBody") String, Unit> {

	override fun invoke(responseBody: String) {
		// Parsing sits outside the try, so a malformed body throws out of this handler; only a
		// failure while logging is caught.
		val putRadarResponse = BackendServiceKt.gson.fromJson(responseBody, PutRadarResponse::class.java)
		try {
			KotlinUtils.log("parsed response: $putRadarResponse")
		} catch (exc: Exception) {
			KotlinUtils.logException(exc)
		}
		action.service.onSuccess(putRadarResponse, responseCallback)
	}
}
