/*
 * Builds HTTP calls to the backend and exposes its endpoints as RxJava Singles that emit a sealed
 * Result, on top of the BackendService base class. A request flows from a Payload, through the
 * shared Gson instance into a JSON or multipart body, then into callApi. callApi checks
 * connectivity, adds the session cookie and language headers, runs the call on networkExecutor,
 * and hands the response text to a parser that reports through a RestApi.ResponseCallback.
 * createSingleWithResponseCallback adapts that callback style into a Single. Image uploads are
 * scaled with the configured size and quality before being attached as form parts, and the
 * original file is used when scaling throws an IOException.
 */
package online.lanvavex.app.data.net

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.DataModels.AdvertisingRequest
import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.DataModels.BuyTicketResponse
import online.lanvavex.app.DataModels.CarBookingResponseData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.LockParameters
import online.lanvavex.app.DataModels.RentByQrResponse
import online.lanvavex.app.DataModels.SwitchInsuranceResponse
import online.lanvavex.app.DataModels.SwitchTariffResponse
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.addbankcard.CardBody
import online.lanvavex.app.DataModels.addbankcard.CardResponse
import online.lanvavex.app.DataModels.chat.AnswerBody
import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.DataModels.post3ds.Post3DsBody
import online.lanvavex.app.DataModels.post3ds.Post3DsResponse
import online.lanvavex.app.DataModels.radar.PutRadarResponse
import online.lanvavex.app.DataModels.radar.UserCarRadar
import online.lanvavex.app.asRequestBody
import online.lanvavex.app.toMediaTypeOrNull
import online.lanvavex.app.toRequestBody
import online.lanvavex.app.Utils
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.NetworkConnectivityService
import online.lanvavex.app.data.executor.NetworkExecutor
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.utils.ImageUtils
import online.lanvavex.app.utils.KotlinUtils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * The constructor parameters are not properties; they are passed to BackendService, and fields
 * such as networkConnectivityService, configRepository and okHttpClient used below are inherited
 * members.
 */
class BackendServiceKt constructor(
        context: Context,
        networkConnectivityService: NetworkConnectivityService,
        configRepository: ConfigRepository,
        userSettingsRepository: UserSettingsRepository,
        networkExecutor: NetworkExecutor,
        analyticAggregator: AnalyticAggregator,
        imageUtils: ImageUtils
) : BackendService(context, networkConnectivityService, configRepository, userSettingsRepository, networkExecutor, analyticAggregator, imageUtils) {

    companion object {
        /**
         * Built once on first access and shared by every instance and nested helper.
         * serializeNulls makes null fields appear as JSON null instead of being dropped, so the
         * server sees every field of a payload.
         */
        val gson: Gson by lazy {
            GsonBuilder()
                    .registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeTypeConverter)
                    .registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter)
                    .registerTypeAdapter(LockParameters::class.java, LockParamsTypeConverter)
                    .serializeNulls()
                    .create()
        }
    }

    /**
     * Read and write timeouts are raised to 60 seconds each, which suits multipart image uploads;
     * the connect timeout stays at OkHttp's default.
     */
    override fun newOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
    }

    /**
     * OkHttp's url() throws IllegalArgumentException for a malformed address, such as one with no
     * http or https scheme; it is rethrown as UrlException so the failing URL appears in the
     * message.
     */
    public override fun newRequestBuilder(url: String): Request.Builder {
        try {
            return newBuilder().apply { url(url) }
        } catch (e: IllegalArgumentException) {
            throw UrlException("builder failed for url '$url'", e)
        }
    }

    /**
     * Joda returns the current offset in milliseconds, which is divided by 3,600,000 to give hours
     * as a float string: 10,800,000 becomes "3.0", 19,800,000 becomes "5.5", and -18,000,000
     * becomes "-5.0".
     */
    override fun getGmtOffset(): String {
        val offset = DateTimeZone.getDefault().getOffset(DateTime.now())
        return (offset.toFloat() / (1000 * 60 * 60)).toString()
    }

    /**
     * An empty serialization is only logged, and the request still proceeds. The optional callback
     * sees the JSON before the body is built, and the result is null only when Gson returned null.
     */
    internal fun <T : Payload> payloadToRequestBody(payload: T, function: ((String?) -> Unit)? = null): RequestBody? {
        val json = gson.toJson(payload)
        if (json.isNullOrEmpty()) {
            KotlinUtils.logException(GsonException("body: $payload, json: $json"))
        }
        function?.invoke(json)
        return json?.toRequestBody(RestApi.MEDIA_TYPE_APP_JSON)
    }

    /**
     * Serializes the payload with a logging hook keyed by path and flag, then sends it exactly
     * like callApiRequestBody. U is reified so the response can be parsed into that class.
     */
    private inline fun <T : Payload, reified U> callApiPayloadBody(
            urlPath: String,
            method: Method,
            payload: T,
            log: Boolean = false
    ): Single<Result<U>> {
        val requestBody = payloadToRequestBody(payload, payloadBodyCallback(log, urlPath))
        return callApiRequestBody(urlPath, method, requestBody, log)
    }

    // Sends the request and parses a successful response body into T
    private inline fun <reified T> callApiRequestBody(
            urlPath: String,
            method: Method,
            requestBody: RequestBody? = null,
            log: Boolean = false
    ): Single<Result<T>> =
            createSingleWithResponseCallback<T> { responseCallback ->
                callApi(urlPath, method, requestBody, responseCallback, { responseBody ->
                    responseCallback.onSuccess(gson.fromJson(responseBody, T::class.java))
                }, log)
            }

    /**
     * Marker interface that restricts which objects the payload helpers accept as request bodies.
     */
    interface Payload

    /**
     * Wraps a callback-driven call in Single.create, so the call runs again for each subscription
     * rather than once.
     */
    private fun <T> createSingleWithResponseCallback(
            function: (RestApi.ResponseCallback<T>) -> Unit
    ): Single<Result<T>> =
            Single.create(createSingleOnSubscribe(function))

    /**
     * When offline, the callback receives error code 3 synchronously on the caller's thread and
     * nothing is sent. Otherwise all request building and parsing happen on networkExecutor, so
     * processResponseBody never runs on the calling thread.
     */
    fun callApi(
            url: String,
            method: Method,
            requestBody: RequestBody?,
            responseCallback: RestApi.ResponseCallback<*>,
            processResponseBody: (body: String) -> Unit,
            log: Boolean = false
    ) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, responseCallback)
            if (log) {
                ApplicationDebugLogger.logResponse(url, 0, "no internet connection")
            }
        } else {
            networkExecutor.execute {
                // The path is appended unchanged to baseUrl. A locale of en_US becomes the header
                // value en-US. OkHttp's method() rejects a body on GET and requires one for POST
                // and PUT, so callers must pass a body that matches the verb.
                val request: Request = newRequestBuilder(configRepository.baseUrl + url)
                        .addHeader("Cookie", "sessid=${userSettingsRepository.sessionId}")
                        .addHeader("Accept-Language", Locale.getDefault().toString().replace("_", "-"))
                        .method(method.toString(), requestBody)
                        .build()
                val call = okHttpClient.newCall(request)

                // Only a non-null body from processRequest is logged and parsed. When it yields
                // null, this method does nothing further.
                processRequest(call, responseCallback, log)?.let { responseBody ->
                    KotlinUtils.log("url: $url, response: $responseBody")
                    processResponseBody(responseBody)
                }
            }
        }
    }

    /**
     * This and the next four endpoints delegate to call factories passed to Single.create, so each
     * subscription issues its own request.
     */
    override fun switchTariff(requestBody: String?): Single<Result<SwitchTariffResponse>> =
            Single.create(switchTariffCall(this, requestBody))

    override fun buyTicket(
            carId: String,
            ticketId: String?,
            userLocation: Coordinates?
    ): Single<Result<BuyTicketResponse>> =
            Single.create(buyTicketCall(this, carId, ticketId, userLocation))

    override fun sendAdvertising(userUid: String?, request: AdvertisingRequest?): Single<Result<Unit>> =
            Single.create(sendAdvertisingCall(this, userUid, request))

    override fun getRatesByCar(carId: String?): Single<Result<AvailableRates>> =
            Single.create(ratesByCarCall(this, carId))

    override fun rentByQrCode(qrCode: String, userLocation: Coordinates?): Single<Result<RentByQrResponse>> =
            Single.create(rentByQrCodeCall(this, userLocation, qrCode))

    /**
     * Uses the callback style rather than a Single. As in callApi, the offline case reports code 3
     * immediately without touching the executor.
     */
    override fun bookCar(
            carId: String,
            deviceId: String,
            osType: String,
            userLocation: Coordinates?,
            organizationId: String?,
            selectedRatePackId: String?,
            carBookingResponseCallback: RestApi.ResponseCallback<CarBookingResponseData>
    ) {
        if (!networkConnectivityService.isConnected()) {
            onDataNotAvailable(3, null, carBookingResponseCallback)
        } else {
            networkExecutor.execute {
                Utils.checkNonNull(carBookingResponseCallback)
                Log.i("lanvavex", "Making booking request")
                // With organizationId "7" and selectedRatePackId "p1", this gives
                // "/api/book/<carId>?organizationId=7&selectedRatePackId=p1". A null
                // organizationId drops its pair entirely, while a null pack id still sends
                // "selectedRatePackId=" with an empty value.
                val url = "/api/book/$carId?" +
                        "${organizationId?.let { "organizationId=$organizationId&" } ?: ""}" +
                        "selectedRatePackId=${selectedRatePackId ?: ""}"
                makeBookingRequest(
                        carId,
                        true,
                        url,
                        null,
                        null,
                        null,
                        userLocation,
                        carBookingResponseCallback
                )
            }
        }
    }

    /**
     * Part names come from list position, so three images become file_0, file_1 and file_2 in that
     * order.
     */
    override fun addImages(builder: MultipartBody.Builder, images: List<Uri>) =
            images
                    .mapIndexed { index, uri -> ImageData("file_$index", uri) }
                    .let { addImagesNamed(builder, it) }

    private fun addImagesNamed(builder: MultipartBody.Builder, images: List<ImageData>) =
            images.forEach { (key, imageUri) ->
                val imageFile = try {
                    imageUtils.createScaledImageFile(
                            imageUri,
                            configRepository.largeSide,
                            configRepository.qualityImage
                    )!!
                } catch (e: IOException) {
                    analyticAggregator.logException(e, "An error occurred while trying to create scaled image. Original file has been sent")
                    File(imageUri.path)
                }
                // Every part is labelled as JPEG and named after the file, whichever file was
                // chosen.
                builder.addFormDataPart(key, imageFile.name, imageFile.asRequestBody(RestApi.MEDIA_TYPE_JPEG))
            }

    override fun getSignupConversation(): Single<Result<ChatRegistrationResponse>> =
            callApiRequestBody("/api/signup/conversation", Method.GET)

    /**
     * The answer is sent as a multipart form: the JSON goes in the text field "model", and each
     * ImageData becomes a file part under its own partName. An empty serialization is logged but
     * still sent.
     */
    override fun postSignupAnswer(answerBody: AnswerBody, images: List<ImageData>): Single<Result<AnswerResponse>> {
        val signupAnswerBodyJson = gson.toJson(answerBody)
        if (signupAnswerBodyJson.isNullOrEmpty()) {
            KotlinUtils.logException(GsonException("body: $answerBody, json: $signupAnswerBodyJson"))
        }
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", signupAnswerBodyJson)
        addImagesNamed(multipartBuilder, images)
        val requestBody = multipartBuilder.build()
        return callApiRequestBody("/api/signup/answer", Method.POST, requestBody)
    }

    /**
     * Reuses the car-photo upload with a single Uri and a callback that forwards the outcome to
     * the emitter.
     */
    override fun sendSelfie(carId: String, uri: Uri): Single<Result<UserData>> {
        return Single.create { emitter: SingleEmitter<Result<UserData>> ->
            sendCarPhotos(carId, null, listOf(uri), selfieEmitterCallback(emitter), true)
        }
    }

    /**
     * Card endpoints pass true for log, so their bodies and responses go through the debug logging
     * hooks.
     */
    override fun addBankCard(cardBody: CardBody): Single<Result<CardResponse>> =
            callApiPayloadBody("/profile/card/", Method.PUT, cardBody, true)

    override fun post3Ds(cardBody: Post3DsBody): Single<Result<Post3DsResponse>> =
            callApiPayloadBody("/profile/card3ds/", Method.POST, cardBody, true)

    override fun putRadar(carRadarParams: UserCarRadar.CarRadarParams): Single<Result<PutRadarResponse>> =
            callApiPayloadBody("/profile/radar", Method.PUT, carRadarParams, false)

    override fun deleteRadar(radarId: String): Single<Result<PutRadarResponse>> =
            callApiRequestBody("/profile/radar/$radarId", Method.DELETE)

    override fun switchInsurance(): Single<Result<SwitchInsuranceResponse>> {
        // OkHttp requires a body for POST, so an empty body typed application/json is sent.
        val requestBody = "".toRequestBody("application/json".toMediaTypeOrNull())
        return callApiRequestBody("/api/insurance/switch", Method.POST, requestBody, true)
    }

    /**
     * Same Single adaptation as the typed helpers, but the response is left as a String and the
     * payload may be null.
     */
    private fun <T : Payload> callApiString(
            urlPath: String,
            method: Method,
            payload: T? = null
    ): Single<Result<String>> =
            createSingleWithResponseCallback(callApiStringCall(this, payload, urlPath, method))

    /**
     * Sealed, so a when over Success and Error is exhaustive. Error carries the numeric code and
     * an optional message in place of a parsed value.
     */
    sealed class Result<T> {
        data class Success<T>(val response: T) : Result<T>()
        data class Error<T>(val errorCode: Int, val message: String?) : Result<T>()
    }

    private class UrlException(message: String, throwable: Throwable) : Exception(message, throwable)

    private class GsonException(message: String) : Exception(message)

    object DateTimeTypeConverter : JsonDeserializer<DateTime>, JsonSerializer<DateTime> {
        /**
         * Writes ISO-8601 with milliseconds and the zone offset, which DateTime.parse in
         * deserialize can read back.
         */
        override fun serialize(src: DateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonPrimitive {
            return JsonPrimitive(src.toString(ISODateTimeFormat.dateTime()))
        }

        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): DateTime {
            return DateTime.parse(json.asString)!!
        }
    }

    internal object LocalDateTimeTypeConverter : JsonDeserializer<LocalDateTime> {
        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): LocalDateTime {
            return LocalDateTime.parse(json.asString)!!
        }
    }

    /**
     * Builds a LockParameters field by field, so a missing "type" or "pIN" key leaves that field
     * at its default. Keys are matched case-sensitively. Any exception, including a non-object
     * element failing the JsonObject cast, is swallowed, and the object is returned with whatever
     * was set before the failure.
     */
    internal object LockParamsTypeConverter : JsonDeserializer<LockParameters> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LockParameters {
            val lockParameters = LockParameters()
            try {
                if ((json as JsonObject).has("type")) {
                    lockParameters.type = json.getAsJsonPrimitive("type").asString
                }
                if (json.has("pIN")) {
                    lockParameters.pIN = json.getAsJsonPrimitive("pIN").asString
                }
            } catch (e: Exception) {
            }
            return lockParameters
        }
    }

    /**
     * The constant names are passed via toString() straight to OkHttp as HTTP verbs, so they must
     * stay the exact upper-case verb spellings.
     */
    enum class Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Pairs a multipart part name with an image Uri, and is Parcelable so a list of them can be
     * carried in a Bundle or Intent.
     */
    data class ImageData(
            val partName: String,
            val uri: Uri
    ) : Parcelable {
        /**
         * Zero because no file descriptors are written into the parcel.
         */
        override fun describeContents() = 0

        /**
         * Writes partName before uri. createFromParcel must read them back in the same order, or
         * the fields would be misread.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(partName)
            dest.writeParcelable(uri, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ImageData> {
                // Fails with NullPointerException if either value comes back null, so only parcels
                // written by writeToParcel should be read here.
                override fun createFromParcel(source: Parcel) =
                        ImageData(source.readString()!!, source.readParcelable(Uri::class.java.classLoader)!!)

                override fun newArray(size: Int) = arrayOfNulls<ImageData>(size)
            }
        }
    }
}
