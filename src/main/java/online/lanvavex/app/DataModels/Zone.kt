package online.lanvavex.app.DataModels

/**
 * Unless given, a zone has no bonus, a bonus value of 0 and priority 1.
 */
data class Zone(val zoneType: ZoneType, val coordinates: List<Coordinates>, val zoneMarkerUrl: String, val hasBonus: Boolean = false, val bonusValue: Float = 0f, val priority: Int = 1) {
    // The marker sits at the mean of the zone's vertices.
    val lat: Double get() = coordinates.map { it.latitude }.average()
    val lon: Double get() = coordinates.map { it.longitude }.average()

    enum class ZoneType {
        Drive, RentEnd
    }
}
