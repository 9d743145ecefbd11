/*
 * Performs the rates GET on a network executor thread. It builds the request from the configured
 * base URL plus the relative URL and attaches the session cookie and a language header. The call
 * runs through the service's processRequest, and the body is decoded into AvailableRates for the
 * callback. A decode failure is logged and reported as code 1 rather than propagating.
 */
package online.lanvavex.app.data.net

import java.util.Locale

import com.google.gson.reflect.TypeToken

import okhttp3.Call

import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.utils.KotlinUtils

internal class GetRatesByCarRunnable(
  private val onSubscribe: GetRatesByCarOnSubscribe,
  private val url: String,
  private val callback: GetRatesByCarCallback
) : Runnable {

	override fun run() {
		val newRequestBuilder = onSubscribe.service.newRequestBuilder(
			onSubscribe.service.configRepository.baseUrl + this.url
		)
		val userSettingsRepository = onSubscribe.service.userSettingsRepository
		// The session travels as a cookie named sessid taken from the user settings at run time,
		// not at subscription time.
		newRequestBuilder.addHeader("Cookie", "sessid=" + userSettingsRepository.sessionId)
		val languageTag = Locale.getDefault().toString()
		// Locale.toString uses underscores, so a default of en_US is sent as en-US.
		newRequestBuilder.addHeader("Accept-Language", languageTag.replace("_", "-"))
		newRequestBuilder.get()
		val request = newRequestBuilder.build()
		KotlinUtils.log("BACKEND CALL: $request")
		val newCall: Call = onSubscribe.service.okHttpClient.newCall(request)
		// processRequest is given the callback, so it can report failures itself. A null result
		// ends this run without a further callback call here.
		val response: String? = onSubscribe.service.processRequest(newCall, callback, true)
		if (response != null) {
			KotlinUtils.log("url: ${this.url}, response: $response")
			try {
				val availableRates = BackendServiceKt.gson.fromJson<AvailableRates>(
					response,
					object : TypeToken<AvailableRates>() {}.type
				)
				KotlinUtils.log("response DATA CLASS: $availableRates")
				onSubscribe.service.onSuccess(availableRates, callback)
			} catch (e: Exception) {
				KotlinUtils.logException(e)
				// Code 1 marks a body that could not be decoded, distinct from the offline code 3
				// used when subscribing.
				onSubscribe.service.onDataNotAvailable(1, null, callback)
			}
		}
	}
}
