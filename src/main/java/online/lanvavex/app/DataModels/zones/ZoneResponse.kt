/*
 * Holds the raw zone lists from a zone response and turns each entry into a Zone, converting its
 * point pairs into Coordinates and tagging it with a zone type.
 */
package online.lanvavex.app.DataModels.zones

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.Zone

data class ZoneResponse(
    val rentEndZones: List<RentEndZone> = emptyList(),
    val rentEndForbiddenZones: List<DriveZone> = emptyList(),
    val driveZones: List<DriveZone> = emptyList(),
) {
    // Points arrive as [longitude, latitude] pairs
    private fun toCoordinates(list: List<List<Double>>) = list.map {
        // Swaps the pair order, so [30.3, 59.9] becomes Coordinates(59.9, 30.3); a point with
        // fewer than two values throws.
        Coordinates(it[1], it[0])
    }

    /**
     * Only rent-end zones pass bonus and priority on to Zone.
     */
    fun parseRentEndZones() = rentEndZones.map { Zone(Zone.ZoneType.RentEnd, toCoordinates(it.points), it.zoneMarkerUrl, it.hasBonus, it.bonusValue, it.priority) }
    fun parseDriveZones() = driveZones.map { Zone(Zone.ZoneType.Drive, toCoordinates(it.points), it.zoneMarkerUrl) }
    fun parseRentEndForbiddenZones() = rentEndForbiddenZones.map { Zone(Zone.ZoneType.Drive, toCoordinates(it.points), it.zoneMarkerUrl) }
}
