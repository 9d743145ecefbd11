package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

/**
 * isPrivate is read from and written to the JSON key "private".
 */
data class Location(
    val id: String = "",
    val name: Map<String, String> = HashMap(),
    private val lat: Double = 0.0,
    private val lon: Double = 0.0,
    val radius: Double = 0.0,
    @SerializedName("private")
    val isPrivate: Boolean = false,
    val url : String = "",
    val debugUrl : String = "",
    val download : Map<String, String>? = null,
    val deeplink : Map<String, String>? = null,
    val debug : Boolean = false
) {
    // Raw coordinates are stored scaled by 600000
    fun getLat(): Double = lat / 600000.0
    /**
     * Example: a stored lat of 33000000 gives 33000000 / 600000 = 55.0.
     */
    fun getLon(): Double = lon / 600000.0
}
