/*
 * Sends a radar deletion through service.callApi with the stored URL, method, body and log flag.
 * The response text goes to DeleteRadarResponseHandler, which reaches back through the public
 * service field to deliver the parsed result.
 */
package online.lanvavex.app.data.net

import okhttp3.RequestBody

import online.lanvavex.app.DataModels.radar.PutRadarResponse

internal class DeleteRadarAction(
  val service: BackendServiceKt,
  private val url: String,
  private val method: BackendServiceKt.Method,
  private val requestBody: RequestBody,
  private val log: Boolean
) : Function1<@ParameterName(name = "responseCallback") RestApi.ResponseCallback<PutRadarResponse>, Unit> {

	override fun invoke(responseCallback: RestApi.ResponseCallback<PutRadarResponse>) {
		service.callApi(url, method, requestBody, responseCallback, DeleteRadarResponseHandler(
			this,
			responseCallback
		), log)
	}
}
