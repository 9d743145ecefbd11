/*
 * Builds the smallest Google bounds that enclose a list of points.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.LatLngBounds

import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngBoundsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper

class GoogleLatLngBoundsWrapper(latLngs: List<LatLngWrapper>): LatLngBoundsWrapper {
    val builder: LatLngBounds.Builder = LatLngBounds.builder()

    init {
        // Every point must be a GoogleLatLngWrapper, and build() throws IllegalStateException if
        // the list was empty.
        latLngs.forEach {  latLngWrapper -> builder.include((latLngWrapper as GoogleLatLngWrapper).latLng) }
    }

    fun build(): LatLngBounds = builder.build()
}
