/*
 * Builds the CarCardModel that a car card shows, either from a bare CarData or from an OrderData
 * whose car may be absent. Both overloads fill CarCardModel positionally, taking prices,
 * currencies and free booking time from the optional BrandingInfo and falling back to zero, empty
 * string or null when a source is missing. The vehicle type comes first from the string modelType
 * code and only then from the carModel enum. Only the order overload supplies a rate, overmileage,
 * ticket and rate id.
 */
package online.lanvavex.app.DataModels

import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.widgets.CarCard.CarCardModel
import online.lanvavex.app.widgets.CarCard.CarTicket
import online.lanvavex.app.widgets.CarCard.CurrentRate
import online.lanvavex.app.widgets.CarCard.Overmileage
import online.lanvavex.app.widgets.CarCard.ValidFor
import online.lanvavex.app.widgets.CarCard.VehicleType

/**
 * Holds only companion functions, so callers use CarDataToCarModelMapper.map(...) without an
 * instance.
 */
class CarDataToCarModelMapper {
    companion object {
        /**
         * The license plate format prefers the car's own value, then the branding format in lower
         * case, then an empty string.
         */
        fun map(
            carData: CarData,
            info: BrandingInfo?,
            userData: UserData?
        ): CarCardModel {
            // Arguments are positional, so their order must match the CarCardModel constructor;
            // the zero, empty strings and nulls fill the inspect time, rate, ticket and rate id
            // slots that a car without an order has no data for.
            return CarCardModel(
                carData.id,
                "${carData.brand} ${carData.model}",
                carData.modelImageId,
                carData.fuelLevel ?: 0,
                carData.regNumber,
                if (carData.modelType.isNotEmpty()) {
                    KotlinUtils.log(carData.modelType)
                    // A non-empty code wins: "ES" gives SCOOTER, and any other code, for example
                    // "EV", gives DEFAULT.
                    when (carData.modelType) {
                        "ES" -> VehicleType.SCOOTER
                        else -> VehicleType.DEFAULT
                    }
                } else {
                    KotlinUtils.log(carData.carModel.carModelType.toString())
                    // This when is used as a value without else, so it must cover every
                    // CarModelType; a new type needs a branch here.
                    when (carData.carModel.carModelType) {
                        CarModelType.SCOOTER -> VehicleType.SCOOTER
                        CarModelType.OTHER -> VehicleType.DEFAULT
                    }
                },
                info?.settings?.freeBookSeconds ?: 0L,
                0,
                "",
                carData.licensePlateFormat ?: info?.i18n?.licencePlateFormat?.toLowerCase() ?: "",
                carData.lat,
                carData.lon,
                null,
                info?.currency ?: "",
                info?.currencyKm ?: "",
                info?.currencyMin ?: "",
                null,
                "",
                carData.canStartEngine,
                userData?.accessLevel ?: ""
            )
        }

        //MARK: - get CarModel from OrderData
        fun map(
            order: OrderData,
            info: BrandingInfo?,
            orderState: OrderState,
            data: CarTicketData?,
            userData: UserData
        ): CarCardModel {
            // When order.car is null, the id, name, image and plate become "", the fuel level 0
            // and the coordinates 0.0.
            return CarCardModel(
                order.car?.id ?: "",
                order.car?.let { "${it.brand} ${it.model}" } ?: "",
                order.car?.modelImageId ?: "",
                order.car?.fuelLevel ?: 0,
                order.car?.regNumber ?: "",
                if (order.car?.modelType.isNullOrEmpty().not()) {
                    when (order.car?.modelType) {
                        "ES" -> VehicleType.SCOOTER
                        else -> VehicleType.DEFAULT
                    }
                } else {
                    // A null car, carModel or carModelType falls through to DEFAULT via else.
                    when (order.car?.carModel?.carModelType) {
                        CarModelType.SCOOTER -> VehicleType.SCOOTER
                        else -> VehicleType.DEFAULT
                    }
                },
                order.freeBookSeconds ?: info?.settings?.freeBookSeconds ?: 0L,
                order.freeInspectSeconds.toLong(),
                "",
                info?.i18n?.licencePlateFormat?.toLowerCase() ?: "",
                order.car?.lat ?: 0.0,
                order.car?.lon ?: 0.0,
                CurrentRate(
                    order.rate,
                    Overmileage(
                        order.overrunForCurrentOrderInKm,
                        order.overrunCostValue
                    ),
                    order.car?.lockParameters
                ),
                info?.currency ?: "",
                info?.currencyKm ?: "",
                info?.currencyMin ?: "",
                when(data) {
                    // Without ticket data no CarTicket is built; otherwise the validity is copied
                    // field by field and the last string is left empty.
                    null -> null
                    else -> CarTicket(
                        data.overrunCostPerKmInKops,
                        data.ratePackId,
                        data.runIncluded,
                        ValidFor(
                            data.validFor.days,
                            data.validFor.hours,
                            data.validFor.minutes,
                            data.validFor.seconds
                        ),
                        ""
                    )
                },
                when(order.ratePackId.isNullOrEmpty()) {
                    // The rate pack id is preferred, then rateId, then "": a null ratePackId with
                    // rateId "r1" gives "r1".
                    true -> if (order.rateId.isNullOrEmpty()) "" else order.rateId
                    else -> order.ratePackId
                },
                order.car?.canStartEngine ?: false,
                userData.accessLevel
            )
        }
    }
}
