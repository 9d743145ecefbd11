/*
 * Describes a rent-end zone: bonus flag and value, priority, raw outline points and marker URL.
 */
package online.lanvavex.app.DataModels.zones

data class RentEndZone(
    val hasBonus: Boolean = false,
    val bonusValue: Float = 0f,
    val priority: Int = 0,
    val points: List<List<Double>> = emptyList(),
    val zoneMarkerUrl: String = ""
)
