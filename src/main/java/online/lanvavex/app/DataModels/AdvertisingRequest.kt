/*
 * Advertising event request body; Gson writes the fields under the JSON keys Event, Aaid, Val and
 * Arg.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

data class AdvertisingRequest(
        @SerializedName("Event") val event: String,
        @SerializedName("Aaid") val advertisingId: String?,
        @SerializedName("Val") val value: Int,
        @SerializedName("Arg") val arguments: String?
)
