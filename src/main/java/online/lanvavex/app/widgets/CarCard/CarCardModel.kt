/*
 * Holds one vehicle card's data. Every property has a default except userAccessLevel, so each
 * construction must pass it.
 */
package online.lanvavex.app.widgets.CarCard

/**
 * Being a data class, equals, hashCode and copy cover all constructor properties, including the
 * mutable userAccessLevel. freeBookSeconds defaults to null, while freeInspectSeconds defaults to
 * zero.
 */
data class CarCardModel(
    val id: String = "",
    val vehicleName: String = "",
    val imageUrl: String = "",
    val fuelLevel: Int = 0,
    val regNumber: String = "",
    val vehicleType: VehicleType = VehicleType.DEFAULT,
    val freeBookSeconds: Long? = null,
    val freeInspectSeconds: Long = 0L,
    val directionAddress: String = "",
    val licencePlateCountry:String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val currentRate: CurrentRate? = null,
    val currency: String = "",
    val currencyKm: String = "",
    val currencyMin: String = "",
    val carTicket: CarTicket? = null,
    val currentRateId:String = "",
    val canStartEngine:Boolean =false,
    var userAccessLevel: String
)
