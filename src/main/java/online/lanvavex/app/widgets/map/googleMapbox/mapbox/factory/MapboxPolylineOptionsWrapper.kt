/*
 * Turns a width, a colour and a list of points into Mapbox PolylineOptions for
 * MapWrapper.addPolyline.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.annotations.PolylineOptions
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolylineOptionsWrapper

class MapboxPolylineOptionsWrapper(
    width: Float,
    color: Int,
    latLngs: List<LatLngWrapper>
) : PolylineOptionsWrapper {
    /**
     * Points are joined in list order. Only Mapbox LatLngWrappers are accepted.
     */
    val polylineOptions: PolylineOptions = PolylineOptions().apply {
        width(width)
        color(color)
        // A point made by another implementation fails this cast with a ClassCastException.
        addAll(latLngs.map { (it as MapboxLatLngWrapper).latLng })
    }
}
