package online.lanvavex.app.DataModels

/**
 * Unless given, a zone has no bonus, a bonus value of 0 and priority 1.
 */
data class Zone(val zoneType: ZoneType, val coordinates: List<Coordinates>, val zoneMarkerUrl: String, val hasBonus: Boolean = false, val bonusValue: Float = 0f, val priority: Int = 1) {
    enum class ZoneType {
        Drive, RentEnd
    }
}
