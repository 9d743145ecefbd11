/*
 * Gson-mapped reply to a tariff switch, with the same result, response and user keys as the
 * insurance reply.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

import online.lanvavex.app.DataModels.zones.SwitchTariffResponseData

/**
 * Response data uses the tariff-specific type from the zones package, and all fields may be null.
 */
data class SwitchTariffResponse(

    @SerializedName(value = "result")
    val result: String?,

    @SerializedName(value = "response")
    val responseData: SwitchTariffResponseData?,

    @SerializedName(value = "user")
    val user: UserData?
)
