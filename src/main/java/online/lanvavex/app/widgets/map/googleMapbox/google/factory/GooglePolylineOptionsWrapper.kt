/*
 * Builds Google PolylineOptions at construction from width, colour and points in list order. Every
 * point must be a GoogleLatLngWrapper, or the cast throws.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.PolylineOptions
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolylineOptionsWrapper

class GooglePolylineOptionsWrapper(
    width: Float,
    color: Int,
    latLngs: List<LatLngWrapper>
) : PolylineOptionsWrapper {
    val polylineOptions: PolylineOptions = PolylineOptions().apply {
        width(width)
        color(color)
        addAll(latLngs.map { (it as GoogleLatLngWrapper).latLng })
    }
}
