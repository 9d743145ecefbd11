/*
 * Lets shared code remove a Mapbox polyline through PolylineWrapper without handling the Mapbox
 * type.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.annotations.Polyline
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolylineWrapper

data class MapboxPolylineWrapper(private val polyline: Polyline) : PolylineWrapper {
    override fun remove() {
        polyline.remove()
    }
}
