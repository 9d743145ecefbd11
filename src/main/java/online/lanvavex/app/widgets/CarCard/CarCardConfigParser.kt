/*
 * Parses a JSON string into a CarCardConfig with Gson, using custom deserializers that turn string
 * names into the OrderStage, VehicleType and CarCardRow enums. Parsing happens in the init block,
 * so config is fully built or the constructor throws. Unknown enum names map to fallback values
 * instead of failing the parse.
 */
package online.lanvavex.app.widgets.CarCard

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The constructor is private, so getInstance is the entry point, and each call builds a new parser
 * and parses the string again.
 */
class CarCardConfigParser private constructor(configString: String) {

    val config: CarCardConfig

    companion object {
        fun getInstance(configString: String) : CarCardConfigParser {
            return CarCardConfigParser(configString)
        }
    }

    /**
     * The adapters replace Gson's default enum handling, which would match constant names such as
     * NO_ORDER rather than strings like "NoOrder".
     */
    init {
        val gson =  GsonBuilder().run {
            registerTypeAdapter(OrderStage::class.java, object : JsonDeserializer<OrderStage> {
                override fun deserialize(
                    json: JsonElement,
                    typeOfT: Type,
                    context: JsonDeserializationContext
                ): OrderStage {
                    // An unknown stage string falls back to NO_ORDER, so its panels are grouped
                    // with the real NoOrder panels. A non-string JSON value makes asString throw.
                    return when (json.asString) {
                        "NoOrder" -> OrderStage.NO_ORDER
                        "Book" -> OrderStage.BOOK
                        "Park" -> OrderStage.PARK
                        "Drive" -> OrderStage.DRIVE
                        else -> OrderStage.NO_ORDER
                    }
                }
            })
            registerTypeAdapter(VehicleType::class.java, object : JsonDeserializer<VehicleType> {
                override fun deserialize(
                    json: JsonElement,
                    typeOfT: Type,
                    context: JsonDeserializationContext
                ): VehicleType {
                    // An unknown type becomes UNKNOWN, which getPanelForStateAndVehicleType only
                    // matches when UNKNOWN is requested; otherwise the DEFAULT panel is used.
                    return when (json.asString) {
                        "Default" -> VehicleType.DEFAULT
                        "Scooter" -> VehicleType.SCOOTER
                        else -> VehicleType.UNKNOWN
                    }
                }
            })
            registerTypeAdapter(CarCardRow::class.java, object : JsonDeserializer<CarCardRow> {
                override fun deserialize(
                    json: JsonElement,
                    typeOfT: Type,
                    context: JsonDeserializationContext
                ): CarCardRow {
                    // Unrecognized row names become UNKNOWN, so one unsupported row does not break
                    // the whole config.
                    return when (json.asString) {
                        "Directions" -> CarCardRow.DIRECTIONS
                        "FinishButton" -> CarCardRow.FINISH_BUTTON
                        "TellAboutTheProblems" -> CarCardRow.TELL_ABOUT_THE_PROBLEM
                        "ScanQRButton" -> CarCardRow.SCAN_QR_BUTTON
                        "TechnicianPanel" -> CarCardRow.TECHNICIAN_PANEL
                        "ReserveButton" -> CarCardRow.RESERVE_BUTTON
                        "Brief" -> CarCardRow.BRIEF
                        "Rates" -> CarCardRow.RATES
                        "CancelBookButton" -> CarCardRow.CANCEL_BOOK_BUTTON
                        "InspectButton" -> CarCardRow.INSPECT_BUTTON
                        "ShowRatesLinkButton" -> CarCardRow.SHOW_RATES_LINK_BUTTON
                        "CloseButton" -> CarCardRow.CLOSE_BUTTON
                        "CurrentOrder" -> CarCardRow.CURRENT_RATE
                        "OpenButton" -> CarCardRow.OPEN_BUTTON
                        else -> CarCardRow.UNKNOWN
                    }
                }
            })
            create()
        }
        // Gson creates the data class without its Kotlin constructor, so a field missing from the
        // JSON can leave a non-null property holding null. Malformed JSON throws out of the
        // constructor.
        config = gson.fromJson(configString, object : TypeToken<CarCardConfig>() {}.type)
    }
}
