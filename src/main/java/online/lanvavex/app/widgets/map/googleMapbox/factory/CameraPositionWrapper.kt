package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * The current camera of a map.
 */
interface CameraPositionWrapper {
    val zoom: Double
    val target: LatLngWrapper
}
