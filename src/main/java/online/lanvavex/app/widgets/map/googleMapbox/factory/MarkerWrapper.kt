package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * A marker on the map.
 */
interface MarkerWrapper {
    val position: LatLngWrapper

    fun remove()
}
