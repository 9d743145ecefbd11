/*
 * Holds one car record deserialized with Gson, where most attributes may arrive under a
 * capitalized key, matched by the unannotated field's own name, or under a lowercase key mapped
 * through @SerializedName. Each public getter reads the capitalized field first, then the
 * lowercase one, then a fixed default, so callers never need to know which key casing the payload
 * used. Brand and model are also trimmed and capitalized on every read. The only state that can
 * change after construction is Color (through setColor), isChecked and count.
 */
package online.lanvavex.app.DataModels

import com.google.gson.annotations.SerializedName

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor parameter. Two
 * records with the same values under different key casings therefore compare unequal, and changing
 * isChecked or count changes equality.
 */
data class CarData(
    private val Id: String? = null,
    @SerializedName("id") private val idField:String? = null,
    val carsharing: String = "lanvavex",
    private val Lat : Double? = null,
    @SerializedName("lat") private val latField: Double? = null,
    private val Lon : Double? = null,
    @SerializedName("lon") private val lonField: Double? = null,
    private val Brand : String? = null,
    @SerializedName("brand") private val brandField: String? = null,
    private val Model: String? = null,
    @SerializedName("model") private val modelField: String? = null,
    private val Discount: Double? = null,
    @SerializedName("discount") private val discountField: Double? = null,
    private val FuelLevel: Int? = null,
    @SerializedName("fuelLevel") private val fuelLevelField: Int? = null,
    private val FuelDistance: Int? = null,
    @SerializedName("fuelDistance") private val fuelDistanceField: Int? = null,
    private val Run: String? = null,
    @SerializedName("run") private val runField: String? = null,
    private val RegNumber: String? = null,
    @SerializedName("regNumber") private val regNumberField: String? = null,
    private var Color: String? = null,
    private val color: String? = null,
    private val TransmissionType: String? = null,
    @SerializedName("transmissionType") private val transmissionTypeField: String? = null,


    val parking:String = "",
    private val ModelImageId : String? = null,
    @SerializedName("modelImageId") private val modelImageIdField: String? = null,
    private val PartnerName: String? = null,
    @SerializedName("partnerName") private val partnerNameField: String? = null,
    var isChecked:Boolean = true,
    private val IsCharging: Boolean? = null,
    @SerializedName("isCharging") private val isChargingField: Boolean? = null,
    var count: Int = 0,
    val modelType:String = "",
    val lockParameters: LockParameters?= null,
    val bluetooth: CarBluetoothSettings? = null,
    @SerializedName("CarModel") val carModel: CarModel = CarModel(),
    @SerializedName("canStartEngine") private val canStartEngineField: Boolean? = null,
    private val engineStarted : Boolean? = null,
    @SerializedName("LicensePlateFormat") val licensePlateFormat : String? = null,
    @SerializedName("Order") val order: OrderInfoForTechnitian? = null,
    @SerializedName("IsOnline") val isOnline: Boolean? = null,
    @SerializedName("IsActive") val isActive: Boolean? = null,
    private val Azimuth :Int? = null,
    @SerializedName("azimuth") private val azimuthField:Int? = null
)
{

    // Strips leading and trailing characters at or below space, then uppercases only the first
    // character and leaves the rest as it is, so "  bmw x5 " becomes "Bmw x5".
    private fun trimCapitalize(s: String): String {
        return s.trim { it <= ' ' }.capitalize()
    }

    // The capitalized field wins over the lowercase one, and an empty string is returned when both
    // are absent; the other paired getters follow the same order.
    val id: String get() {
        return Id ?: idField ?: ""
    }
    val model: String get() {
        return trimCapitalize(Model ?: modelField ?: "")
    }
    val brand: String get() {
        return trimCapitalize(Brand ?: brandField ?: "")
    }
    // Fuel level and distance stay nullable, unlike the other getters, so a missing value can be
    // told apart from zero.
    val fuelLevel: Int? get() {
        return FuelLevel ?: fuelLevelField
    }
    val fuelDistance: Int? get() {
        return FuelDistance ?: fuelDistanceField
    }
    val regNumber: String get() {
        return RegNumber ?: regNumberField ?: ""
    }
    val partnerName: String get() {
        return PartnerName ?: partnerNameField ?: ""
    }
    // Neither color field is annotated, so they match the keys "Color" and "color"; a value set
    // through setColor replaces Color and so takes precedence over both.
    fun getColor():String?{
        return Color ?: color
    }
    fun setColor(color:String){
        this.Color = color
    }
    val transmissionType: String get() {
        return TransmissionType ?: transmissionTypeField ?: ""
    }
    val run: String get() {
        return Run ?: runField ?: ""
    }
    val discount: Double get() {
        return Discount ?: discountField ?: 0.0
    }
    // Missing latitude defaults to -90.0 while missing longitude defaults to 0.0, so a car lacking
    // both coordinates resolves to (-90.0, 0.0).
    val lat: Double get() {
        return Lat ?: latField ?: -90.0
    }
    val lon: Double get() {
        return Lon ?: lonField ?: 0.0
    }
    val isCharging: Boolean get() {
        return IsCharging ?: isChargingField ?: false
    }
    val modelImageId: String get() {
        return ModelImageId ?: modelImageIdField ?: ""
    }
    // A zero or negative resolved discount, including the 0.0 default, counts as no discount.
    val hasDiscount: Boolean get() = discount > 0
    // Only the lowercase key feeds this flag, and it is false when the key is absent.
    val canStartEngine: Boolean get() = this.canStartEngineField ?: false
    val azimuth: Int get() = this.Azimuth ?: this.azimuthField ?: 0
}
