/*
 * Factory functions that give BackendServiceKt its request objects. Each one wraps the backend and
 * the given arguments in a helper class. The result is a SingleOnSubscribe for an RxJava Single, a
 * ResponseCallback or a request action. Keeping the construction here leaves BackendServiceKt with
 * one call per request.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.AdvertisingRequest
import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.DataModels.BuyTicketResponse
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.RentByQrResponse
import online.lanvavex.app.DataModels.SwitchTariffResponse
import online.lanvavex.app.DataModels.UserData

// The calls that BackendServiceKt makes, each carried by the class of the same job beside it.

internal fun switchTariffCall(backend: BackendServiceKt, id: String?): SingleOnSubscribe<BackendServiceKt.Result<SwitchTariffResponse>> =
        SwitchTariffSubscriber(backend, id)

/**
 * carId is required, while ticketId and coordinates may be null.
 */
internal fun buyTicketCall(backend: BackendServiceKt, carId: String, ticketId: String?, coordinates: Coordinates?): SingleOnSubscribe<BackendServiceKt.Result<BuyTicketResponse>> =
        BuyTicketSubscribe(backend, carId, ticketId, coordinates)

internal fun sendAdvertisingCall(backend: BackendServiceKt, url: String?, request: AdvertisingRequest?): SingleOnSubscribe<BackendServiceKt.Result<Unit>> =
        AdvertisingSubscriber(backend, url, request)

internal fun ratesByCarCall(backend: BackendServiceKt, carId: String?): SingleOnSubscribe<BackendServiceKt.Result<AvailableRates>> =
        GetRatesByCarOnSubscribe(backend, carId)

internal fun rentByQrCodeCall(backend: BackendServiceKt, coordinates: Coordinates?, qrCode: String): SingleOnSubscribe<BackendServiceKt.Result<RentByQrResponse>> =
        RentByQrSubscriber(backend, coordinates, qrCode)

/**
 * The returned ResponseCallback is built around emitter, which connects a callback-style selfie
 * reply to a Single of Result<UserData>.
 */
internal fun selfieEmitterCallback(emitter: SingleEmitter<BackendServiceKt.Result<UserData>>): RestApi.ResponseCallback<UserData> =
        SelfieCallback(emitter)

/**
 * This is the general form: action receives a ResponseCallback<T>, and the returned
 * SingleOnSubscribe yields Result<T>. With it, any callback-style call can back a Single.
 */
internal fun <T> createSingleOnSubscribe(action: (RestApi.ResponseCallback<T>) -> Unit): SingleOnSubscribe<BackendServiceKt.Result<T>> =
        CreateSingleOnSubscribe(action)

/**
 * Returns the action itself, not a result. Its type matches the action parameter of
 * createSingleOnSubscribe with T as String.
 */
internal fun callApiStringCall(backend: BackendServiceKt, payload: BackendServiceKt.Payload?, url: String, method: BackendServiceKt.Method): (RestApi.ResponseCallback<String>) -> Unit =
        CallApiStringAction(backend, payload, url, method)

/** Logs the JSON body of a request to the given url when log is set. */
internal fun payloadBodyCallback(log: Boolean, url: String): ((String?) -> Unit)? =
        if (log) fun(json: String?) { ApplicationDebugLogger.logRequest(url, json) } else null
