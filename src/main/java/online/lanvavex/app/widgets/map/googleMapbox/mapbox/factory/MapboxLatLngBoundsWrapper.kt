/*
 * Builds Mapbox bounds from shared coordinate wrappers, each of which must be a
 * MapboxLatLngWrapper.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.geometry.LatLngBounds

import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngBoundsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper

class MapboxLatLngBoundsWrapper(latLngs: List<LatLngWrapper>): LatLngBoundsWrapper {
    val builder: LatLngBounds.Builder = LatLngBounds.Builder()

    init {
        // All points are included at construction, before any build() call.
        latLngs.forEach {
            builder.include((it as MapboxLatLngWrapper).latLng)
        }
    }

    fun build(): LatLngBounds = builder.build()!!
}
