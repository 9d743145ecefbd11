/*
 * Runs the tariff switch request on a worker thread. It posts an empty JSON body to the configured
 * base URL plus the subscriber's path, with the session cookie and locale header, and parses the
 * response text into a SwitchTariffResponse. A parsed response reaches the callback via
 * backend.onSuccess. Any exception during parsing or delivery is logged and reported as code 1
 * through onDataNotAvailable.
 */
package online.lanvavex.app.data.net

import com.google.gson.reflect.TypeToken
import java.util.Locale
import online.lanvavex.app.DataModels.SwitchTariffResponse
import online.lanvavex.app.toMediaTypeOrNull
import online.lanvavex.app.toRequestBody
import online.lanvavex.app.utils.KotlinUtils

internal class SwitchTariffRunnable(private val subscriber: SwitchTariffSubscriber,
                                   private val url: String,
                                   private val callback: SwitchTariffCallback) : Runnable {

    override fun run() {
        val requestBuilder = subscriber.backend.newRequestBuilder(subscriber.backend.configRepository.baseUrl + url)
        requestBuilder.addHeader("Cookie", "sessid=" + subscriber.backend.userSettingsRepository.sessionId)
        requestBuilder.addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"))
        // The id is carried in the query string, so the body is empty.
        requestBuilder.method("POST", "".toRequestBody("application/json".toMediaTypeOrNull()))

        val request = requestBuilder.build()

        KotlinUtils.log("BACKEND CALL: $request")

        val call = subscriber.backend.okHttpClient.newCall(request)

        // A null result ends the run here, with no call on the callback from this method.
        val result = subscriber.backend.processRequest(call, callback, true) ?: return
        KotlinUtils.log("url: $url, response: $result")
        try {
            // The anonymous TypeToken subclass captures the target type for Gson.
            val responseData: SwitchTariffResponse = BackendServiceKt.gson.fromJson(result, object : TypeToken<SwitchTariffResponse>() {

            }.type)
            KotlinUtils.log("response DATA CLASS: $responseData")
            subscriber.backend.onSuccess(responseData, callback)
        } catch (ex: Exception) {
            KotlinUtils.logException(ex)
            subscriber.backend.onDataNotAvailable(1, null, callback)
        }
    }

}
