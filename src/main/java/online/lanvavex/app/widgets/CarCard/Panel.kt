package online.lanvavex.app.widgets.CarCard

/**
 * The rows of the car card for one order stage and vehicle type, as the card config lists them.
 */
data class Panel(
    val orderStage: OrderStage,
    val vehicleType: VehicleType,
    val rows: List<Row>
)
