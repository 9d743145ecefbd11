package online.lanvavex.app.widgets.map.model

import online.lanvavex.app.DataModels.Coordinates

/**
 * A walking route: its two ends, the points of the path, the point where the walk time label
 * goes, and the walk time text.
 */
data class Route(
    val origin: Coordinates,
    val destination: Coordinates,
    val routeCoordinates: List<Coordinates>,
    val center: Coordinates,
    val walkTime: String
)
