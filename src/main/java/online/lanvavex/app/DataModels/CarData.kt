package online.lanvavex.app.DataModels

/**
 * Most values come in a capitalized and a lowercase field; getters prefer the capitalized one,
 * then the lowercase one, then a default.
 */
data class CarData(
    private val Id: String? = null,
    private val id:String? = null,
    val carsharing: String = "lanvavex",
    private val Lat : Double? = null,
    private val lat : Double? = null,
    private val Lon : Double? = null,
    private val lon : Double? = null,
    private val Brand : String? = null,
    private val brand : String? = null,
    private val Model: String? = null,
    private val model: String? = null,
    private val Discount: Double? = null,
    private val discount: Double? = null,
    private val FuelLevel: Int? = null,
    private val fuelLevel: Int? = null,
    private val FuelDistance: Int? = null,
    private val fuelDistance: Int? = null,
    private val Run: String? = null,
    private val run: String? = null,
    private val RegNumber: String? = null,
    private val regNumber: String? = null,
    private var Color: String? = null,
    private val color: String? = null,
    private val TransmissionType: String? = null,
    private val transmissionType: String? = null,


    val parking:String = "",
    private val ModelImageId : String? = null,
    private val modelImageId : String? = null,
    private val PartnerName: String? = null,
    private val partnerName: String? = null,
    var isChecked:Boolean = true,
    private val IsCharging: Boolean? = null,
    private val isCharging: Boolean? = null,
    var count: Int = 0,
    val modelType:String = "",
    val lockParameters: LockParameters?= null,
    val bluetooth: CarBluetoothSettings? = null,
    val CarModel: CarModel = CarModel(),
    private val canStartEngine : Boolean? = null,
    private val engineStarted : Boolean? = null,
    val LicensePlateFormat : String? = null,
    val Order: OrderInfoForTechnitian? = null,
    val IsOnline: Boolean? = null,
    val IsActive: Boolean? = null,
    private val Azimuth :Int? = null,
    private val azimuth :Int? = null
)
{

    private fun trimCapitalize(s: String): String {
        // Trims every character up to space, control characters included, then uppercases the
        // first letter: " audi\n" becomes "Audi".
        return s.trim { it <= ' ' }.capitalize()
    }

    fun getId():String{
        return Id ?: id ?: ""
    }
    fun getModel():String{
        return trimCapitalize(Model ?: model ?: "")
    }
    fun getBrand():String{
        return trimCapitalize(Brand ?: brand ?: "")
    }
    fun getFuelLevel():Int?{
        // Stays null when both fields are missing, unlike the string getters, which fall back to
        // "".
        return FuelLevel ?: fuelLevel
    }
    fun getFuelDistance():Int?{
        return FuelDistance ?: fuelDistance
    }
    fun getRegNumber():String{
        return RegNumber ?: regNumber ?: ""
    }
    fun getPartnerName():String{
        return PartnerName ?: partnerName ?: ""
    }
    fun getColor():String?{
        return Color ?: color
    }
    // This writes the capitalized field, which every getter reads first, so it overrides any
    // lowercase color already present.
    fun setColor(color:String){
        this.Color = color
    }
    fun getTransmissionType():String{
        return TransmissionType ?: transmissionType ?: ""
    }
    fun getRun():String{
        return Run ?: run ?: ""
    }
    fun getDiscount():Double{
        return Discount ?: discount ?: 0.0
    }
    fun getLat():Double{
        // With neither latitude field set this returns -90.0, so a car with no position sits at
        // the south pole rather than at 0,0.
        return Lat ?: lat ?: -90.0
    }
    fun getLon():Double{
        return Lon ?: lon ?: 0.0
    }
    fun getIsCharging():Boolean{
        return IsCharging ?: isCharging ?: false
    }
    fun getModelImageId():String{
        return ModelImageId ?: modelImageId ?: ""
    }
    // A zero, negative or missing discount counts as no discount.
    fun getHasDiscount():Boolean = getDiscount() > 0
    fun getCanStartEngine():Boolean = this.canStartEngine ?: false
    fun getAzimuth():Int = this.Azimuth ?: this.azimuth ?: 0
}
