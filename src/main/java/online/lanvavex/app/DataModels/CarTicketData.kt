/*
 * Holds one rate ticket's terms plus a shared Gson, built lazily once, whose custom readers turn
 * "dd.MM.yyyy HH:mm:ss" text into Date, pass DateTime to DateTimeTypeConverter and map
 * vehicle-type codes to CarModelType.
 */
package online.lanvavex.app.DataModels

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.text.SimpleDateFormat
import java.util.Date
import online.lanvavex.app.data.net.BackendServiceKt.DateTimeTypeConverter
import org.joda.time.DateTime

data class CarTicketData(
    var ratePackId: String = "",
    var validUntil: Date = Date(),
    var runIncluded: Int = 0,
    var overrunCostPerKmInKops: Int = 0,
    var validFor: TimeSpanStruct = TimeSpanStruct()
) {
    companion object {
        @SuppressLint("SimpleDateFormat")
        internal val format = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        val gson: Gson by lazy {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(Date::class.java, JsonDeserializer {
                    // SimpleDateFormat keeps mutable parse state, so each parse locks the shared
                    // format; text in another pattern makes parse throw.
                    json, _, _ -> synchronized(format) { format.parse(json.asString) }
            })
            builder.registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter)
            // "ES" maps to a scooter, everything else to OTHER
            builder.registerTypeAdapter(CarModelType::class.java, JsonDeserializer {
                    // Only the exact string "ES" yields SCOOTER; "EV" or lower-case "es" become
                    // OTHER.
                    json, _, _ -> if (json.asString == "ES") CarModelType.SCOOTER else CarModelType.OTHER
            })
            builder.create()
        }
    }
}
