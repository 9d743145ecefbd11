/*
 * Reply to renting by QR code, with nullable result text, response data and user.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

data class RentByQrResponse(
        val result : String?,
        @SerializedName("response")
        val response : ResponseData?,
        val user : UserData?
)
