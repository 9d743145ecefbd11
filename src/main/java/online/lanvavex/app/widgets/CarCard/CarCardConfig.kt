/*
 * Holds the parsed car card layout and picks which panel to show for an order stage and vehicle
 * type.
 */
package online.lanvavex.app.widgets.CarCard

data class CarCardConfig(
    val titlebar: Titlebar,
    val vehicle: Vehicle
    ) {
    fun getPanelForStateAndVehicleType(orderStage: OrderStage, vehicleType: VehicleType): Panel? {
        val panels: List<Panel> = vehicle.panels.filter {it.orderStage == orderStage}.toList()
        if (panels.isNotEmpty()) {
            // A DEFAULT panel of the stage is the fallback; a later exact vehicle-type match
            // replaces it, so BOOK with SCOOTER returns the SCOOTER panel, and with neither
            // present the result is null.
            var result: Panel? = panels.find {it.vehicleType == VehicleType.DEFAULT}
            for (panel in panels) {
                if (panel.vehicleType == vehicleType) {
                    result = panel
                }
            }
            return result
        } else {
            return null
        }
    }

}
