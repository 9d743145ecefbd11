package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * A polyline on the map.
 */
interface PolylineWrapper {
    fun remove()
}
