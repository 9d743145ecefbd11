/*
 * Sends one advertising event on a worker thread. It builds a JSON body from the subscriber's
 * request and posts it with the session cookie and locale header through the backend's HTTP
 * client. Once a non-null response arrives, it reports Unit to the callback. The response text is
 * only logged, never parsed.
 */
package online.lanvavex.app.data.net

import java.util.Locale
import okhttp3.RequestBody
import online.lanvavex.app.utils.KotlinUtils
import org.json.JSONException
import org.json.JSONObject

internal class AdvertisingRunnable(private val subscriber: AdvertisingSubscriber,
                                  private val callback: AdvertisingCallback) : Runnable {
    override fun run() {
        val jsonObject = JSONObject()
        try {
            // When advertisingRequest is null, each value here is null, and JSONObject.put with a
            // null value removes the key, so the body becomes {}.
            jsonObject.put("Event", subscriber.advertisingRequest?.event)
            jsonObject.put("Aaid", subscriber.advertisingRequest?.advertisingId)
            jsonObject.put("Val", subscriber.advertisingRequest?.value)
            jsonObject.put("Arg", subscriber.advertisingRequest?.arguments)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        val body = RequestBody.create(RestApi.MEDIA_TYPE_APP_JSON, jsonObject.toString())


        // The subscriber's url is used as the full address, with no configured base URL in front
        // of it.
        val requestBuilder = subscriber.backend.newRequestBuilder(subscriber.url!!)
        requestBuilder.addHeader("Cookie", "sessid=" + subscriber.backend.userSettingsRepository.sessionId)
        // A default locale such as en_US is sent as en-US.
        requestBuilder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"))
        requestBuilder.method("POST", body)

        val request = requestBuilder.build()

        KotlinUtils.log("BACKEND CALL: $request")

        val call = subscriber.backend.okHttpClient.newCall(request)

        // A null result ends the run here, with no further call on the callback from this method.
        val result = subscriber.backend.processRequest(call, callback, true) ?: return
        KotlinUtils.log("url: " + subscriber.url + ", response: " + result)
        try {
            subscriber.backend.onSuccess(Unit, callback)
        } catch (ex: Exception) {
            KotlinUtils.logException(ex)
        }
    }
}
