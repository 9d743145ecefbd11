/*
 * Gson maps a tariff-switch reply into a message and a success flag.
 */
package online.lanvavex.app.DataModels.zones

import com.google.gson.annotations.SerializedName

data class SwitchTariffResponseData(
    @SerializedName("message")
    val message: String,
    @SerializedName("isSuccess")
    val isSuccess: Boolean
)
