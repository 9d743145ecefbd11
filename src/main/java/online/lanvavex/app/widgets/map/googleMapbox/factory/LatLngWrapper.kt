package online.lanvavex.app.widgets.map.googleMapbox.factory

import online.lanvavex.app.DataModels.Coordinates

/**
 * A geographic point of one map implementation.
 */
interface LatLngWrapper {
    val latitude: Double
    val longitude: Double

    fun toCoordinates(): Coordinates
}
