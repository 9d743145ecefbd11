/*
 * Builds Mapbox MarkerOptions behind the MarkerOptionsWrapper interface, either from an existing
 * MarkerOptions or from an icon, a position and optional text.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.annotations.MarkerOptions

import online.lanvavex.app.widgets.map.googleMapbox.factory.IconWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper

class MapboxMarkerOptionsWrapper(
    val markerOptions: MarkerOptions = MarkerOptions()
): MarkerOptionsWrapper {
    override fun icon(iconWrapper: IconWrapper) {
        markerOptions.icon((iconWrapper as MapboxIconWrapper).icon)
    }

    override fun copyFrom(other: MarkerOptionsWrapper) {
        (other as MapboxMarkerOptionsWrapper).also {
            markerOptions.icon(it.markerOptions.icon)
            markerOptions.title(it.markerOptions.title)
            markerOptions.snippet(it.markerOptions.snippet)
        }
    }

    constructor(
        icon: IconWrapper,
        position: LatLngWrapper,
        title: String? = null,
        snippet: String? = null
    ): this() {
        // Delegates to the primary constructor first, so markerOptions is a fresh MarkerOptions; a
        // null title or snippet leaves that field unset.
        icon(icon)
        markerOptions.position((position as MapboxLatLngWrapper).latLng)
        title?.let { markerOptions.title(it) }
        snippet?.let { markerOptions.snippet(it) }
    }
}
