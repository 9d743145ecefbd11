/*
 * Describes a location parsed with Gson, where the JSON keys lat and lon fill the raw fields and
 * per-language names and links are held in maps.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

data class Location(
    val id: String = "",
    val name: Map<String, String> = HashMap(),
    @SerializedName("lat") private val rawLat: Double = 0.0,
    @SerializedName("lon") private val rawLon: Double = 0.0,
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
    val lat: Double get() = rawLat / 600000.0
    /**
     * For example, a raw value of 30000000 gives 50.0 degrees.
     */
    val lon: Double get() = rawLon / 600000.0
}
