package online.lanvavex.app.DataModels

/**
 * The two differently cased image-id fields are private, so callers read them through
 * getModelImageId(), which never returns null.
 */
data class CarModel(
    val Brand: String = "",
    val CarModelType: CarModelType = CarModelType.OTHER,
    val Id: String = "",
    val IsElectricVehicle: Boolean = false,
    private val ModelImageId: String? = null,
    private val modelImageId: String? = null,
    val ModelName: String = "",
    val SeatsNumber: Int = 0,
    val TankCapacity: Double = 0.0,
    val TransmissionType: Int = 0
) {
    // Either spelling of the image id may be filled in; the upper-case one wins.
    fun getModelImageId(): String = ModelImageId ?: modelImageId ?: ""
}
