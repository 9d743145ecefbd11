/*
 * Adapts Google Maps MarkerOptions to the shared MarkerOptionsWrapper contract, either wrapping a
 * given MarkerOptions or building one from an icon, a position and optional fields. Icon and
 * position must be the Google wrappers, since each is cast to reach its Google value and any other
 * type throws ClassCastException.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.MarkerOptions
import online.lanvavex.app.widgets.map.googleMapbox.factory.IconWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper

class GoogleMarkerOptionsWrapper(
    val markerOptions: MarkerOptions = MarkerOptions()
) : MarkerOptionsWrapper {

    constructor(
        icon: IconWrapper,
        position: LatLngWrapper,
        title: String? = null,
        snippet: String? = null,
        zIndex: Float? = null,
        anchor: Pair<Float, Float>? = null
    ) : this() {
        icon(icon)
        markerOptions.position((position as GoogleLatLngWrapper).latLng)
        // A null optional argument is skipped, so that property keeps its MarkerOptions default.
        title?.let { markerOptions.title(title) }
        snippet?.let { markerOptions.snippet(snippet) }
        zIndex?.let { markerOptions.zIndex(zIndex) }
        anchor?.let { markerOptions.anchor(anchor.first, anchor.second) }
    }

    override fun icon(iconWrapper: IconWrapper) {
        markerOptions.icon((iconWrapper as GoogleIconWrapper).bitmapDescriptor)
    }

    override fun copyFrom(other: MarkerOptionsWrapper) {
        (other as GoogleMarkerOptionsWrapper).markerOptions.run {
            markerOptions.icon(icon)
            markerOptions.title(title)
            markerOptions.snippet(snippet)
        }
    }

}
