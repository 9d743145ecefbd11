package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.annotations.Polygon
import com.mapbox.mapboxsdk.annotations.Polyline
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonWrapper

/**
 * A Mapbox polygon together with the polylines drawn as its outlines (MapboxPolygonOptionsWrapper
 * draws the stroke as separate lines).
 */
data class MapboxPolygonWrapper(
    private val polygon: Polygon,
    private val polylines: List<Polyline>
) : PolygonWrapper {
    override val key: MapboxPolygonKey by lazy { MapboxPolygonKey(polygon) }

    override fun remove() {
        polygon.remove()
        polylines.forEach { it.remove() }
    }
}
