/*
 * Wraps a Mapbox Marker; as a data class, two wrappers are equal when they hold equal markers.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.annotations.Marker

import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper

data class MapboxMarkerWrapper(
    val marker: Marker
): MarkerWrapper {
    override val position: MapboxLatLngWrapper
        get() = MapboxLatLngWrapper(marker.position)
    override fun remove() {
        marker.remove()
    }

}
