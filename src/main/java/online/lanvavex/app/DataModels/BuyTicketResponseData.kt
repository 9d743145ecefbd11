/*
 * Nested purchase outcome: a message for the user and a success flag.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

data class BuyTicketResponseData(
		@SerializedName("userMessage") val message: String,
		@SerializedName("isSuccess") val isSuccess: Boolean
)
