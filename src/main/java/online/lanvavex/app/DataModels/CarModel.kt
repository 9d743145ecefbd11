package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

/**
 * The two differently cased image-id fields are private, so callers read them through
 * getModelImageId(), which never returns null.
 */
data class CarModel(
    val Brand: String = "",
    @SerializedName("CarModelType") val carModelType: CarModelType = CarModelType.OTHER,
    val Id: String = "",
    val IsElectricVehicle: Boolean = false,
    private val ModelImageId: String? = null,
    @SerializedName("modelImageId") private val modelImageIdField: String? = null,
    val ModelName: String = "",
    val SeatsNumber: Int = 0,
    val TankCapacity: Double = 0.0,
    val TransmissionType: Int = 0
) {
    // Either spelling of the image id may be filled in; the upper-case one wins.
    val modelImageId: String get() = ModelImageId ?: modelImageIdField ?: ""
}
