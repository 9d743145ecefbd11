/*
 * Ticket purchase reply parsed by Gson; result and response may be null.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

data class BuyTicketResponse(
		@SerializedName("result") val result: String?,
		@SerializedName("response") val responseData: BuyTicketResponseData?
)
