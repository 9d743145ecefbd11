/*
 * Gson-mapped reply to an insurance toggle, holding a result string, response data and user data.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

/**
 * Each field is nullable, so callers must allow for a missing part.
 */
data class SwitchInsuranceResponse(
    @SerializedName(value = "result")
    val result: String?,

    @SerializedName(value = "response")
    val responseData: ResponseData?,

    @SerializedName(value = "user")
    val userData: UserData?
)
