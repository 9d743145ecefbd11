/*
 * Adapts an AbstractMapView.MapClickListener into a LatLngWrapper callback by converting each
 * clicked point with toCoordinates before forwarding it.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import online.lanvavex.app.widgets.map.AbstractMapView
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper

internal class MapClickAdapter(private val listener: AbstractMapView.MapClickListener) : (LatLngWrapper) -> Unit {

    override fun invoke(it: LatLngWrapper) {
        listener.onMapClick(it.toCoordinates())
    }
}
