/*
 * Wraps a placed Google Marker; as a data class, two wrappers are equal when their markers are
 * equal.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.Marker
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper

data class GoogleMarkerWrapper(
    val marker: Marker
) : MarkerWrapper {

    override fun remove() {
        marker.remove()
    }

    /**
     * Builds a fresh wrapper on each read, so it follows the marker's current position.
     */
    override val position: GoogleLatLngWrapper
        get() = GoogleLatLngWrapper(marker.position)

}
