/*
 * Gson-mapped SMS token limits: two durations in seconds and a flag for reaching the maximum
 * attempts.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

/**
 * An instance built with only defaults already counts as having reached the attempt limit.
 */
data class SmsToken(

    @SerializedName(value = "validForSeconds")
    val validForSeconds: Float = 0F,

    @SerializedName(value = "cantRecreateTokenForSeconds")
    val cantRecreateTokenForSeconds: Float = 0F,

    @SerializedName(value = "hasReachedMaxAttemptsCount")
    val hasReachedMaxAttemptsCount: Boolean = true

)
