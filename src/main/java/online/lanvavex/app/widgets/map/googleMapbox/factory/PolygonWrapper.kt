package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * A polygon on the map.
 */
interface PolygonWrapper {
    val key: PolygonKey

    fun remove()
}
