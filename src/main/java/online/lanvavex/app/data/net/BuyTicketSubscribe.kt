/*
 * Runs a ticket purchase as an RxJava Single. On subscribe it builds a POST to the buy-ticket
 * endpoint and adapts the backend callback style into a Result for the emitter. Backend success
 * and backend errors both reach the emitter through onSuccess, as Success or Error. A parse
 * exception is the only thing sent to tryOnError.
 */
package online.lanvavex.app.data.net

import com.google.gson.reflect.TypeToken
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.util.Locale
import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.BuyTicketResponse
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.toMediaTypeOrNull
import online.lanvavex.app.toRequestBody
import online.lanvavex.app.utils.KotlinUtils

internal class BuyTicketSubscribe(
    private val backendService: BackendServiceKt,
    private val carId: String,
    private val ratePackId: String?,
    private val coordinates: Coordinates?
) : SingleOnSubscribe<BackendServiceKt.Result<BuyTicketResponse>> {
    override fun subscribe(emitter: SingleEmitter<BackendServiceKt.Result<BuyTicketResponse>>) {
        // A null ratePackId or null coordinates are inserted as the text null, giving for example
        // lat=null&lon=null, and no value is URL-encoded.
        val url = "/api/buyticket?carId=$carId&ratePackId=$ratePackId&lat=${coordinates?.latitude}&lon=${coordinates?.longitude}"
        // Failures become Result.Error values rather than stream errors, so subscribers must check
        // which Result they received.
        val callback = object : RestApi.ResponseCallback<BuyTicketResponse> {
            override fun onSuccess(buyTicketResponse: BuyTicketResponse) {
                emitter.onSuccess(BackendServiceKt.Result.Success(buyTicketResponse))
            }
            override fun onDataNotAvailable(code: Int, reason: String?) {
                emitter.onSuccess(BackendServiceKt.Result.Error(code, reason))
            }
        }
        if (!backendService.networkConnectivityService.isConnected) {
            // With no connection, no request is built and no network call is made. Code 3 is
            // reported through backendService with no reason text.
            backendService.onDataNotAvailable(3, null, callback)
            ApplicationDebugLogger.logResponse(url, 0, "no internet connection")
        } else {
            // Request building and the blocking call run on networkExecutor, not on the
            // subscribing thread.
            backendService.networkExecutor.execute {
                val baseUrl = backendService.configRepository.baseUrl
                val builder = backendService.newRequestBuilder(baseUrl + url)
                // The session id from user settings is sent as a cookie named sessid.
                builder.addHeader("Cookie", "sessid=" + backendService.userSettingsRepository.getSessionId())
                val locale = Locale.getDefault().toString()
                // The default locale string is converted to the hyphenated header form, so en_US
                // becomes en-US.
                builder.addHeader("Accept-Language", locale.replace("_", "-"))
                // The POST body is empty JSON, and every parameter travels in the query string.
                val body = "".toRequestBody("application/json".toMediaTypeOrNull())
                builder.method("POST", body)
                val request = builder.build()
                KotlinUtils.log("BACKEND CALL: $request")
                val call = backendService.okHttpClient.newCall(request)
                // The same callback is passed to processRequest. Parsing runs only when it returns
                // a non-null JSON string.
                backendService.processRequest(call, callback, true)?.let { responseJson ->
                    KotlinUtils.log("url: $url, response: $responseJson")
                    try {
                        val response: BuyTicketResponse = BackendServiceKt.gson.fromJson(responseJson, object : TypeToken<BuyTicketResponse>() {}.type)
                        KotlinUtils.log("response DATA CLASS: $response")
                        backendService.onSuccess(response, callback)
                    } catch (e: Exception) {
                        KotlinUtils.logException(e)
                        emitter.tryOnError(e)
                    }
                }
            }
        }
    }
}
