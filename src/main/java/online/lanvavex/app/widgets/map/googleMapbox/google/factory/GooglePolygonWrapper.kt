/*
 * Wraps a placed Google Polygon so the shared map code can remove it or find it by key.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.Polygon
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonWrapper

data class GooglePolygonWrapper(
    private val polygon: Polygon
) : PolygonWrapper {
    /**
     * Made once per wrapper on first read; keys for the same polygon compare equal.
     */
    override val key: GooglePolygonKey by lazy { GooglePolygonKey(polygon) }

    override fun remove() {
        polygon.remove()
    }
}
