/*
 * Holds a zone's outline as raw number pairs, plus a marker URL.
 */
package online.lanvavex.app.DataModels.zones

data class DriveZone(
    val points: List<List<Double>> = emptyList(),
    val zoneMarkerUrl: String = ""
)
