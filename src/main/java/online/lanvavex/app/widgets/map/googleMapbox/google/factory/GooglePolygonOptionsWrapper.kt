/*
 * Builds Google PolygonOptions once, at construction, from fill colour, outline points, stroke
 * colour and width, an optional z-index and any holes. Every point wrapper must be a
 * GoogleLatLngWrapper, or the cast throws.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonOptionsWrapper

class GooglePolygonOptionsWrapper(
    fillColor: Int,
    latLngWrappers: List<LatLngWrapper>,
    strokeColor: Int,
    strokeWidth: Float,
    zIndex: Float?,
    holes: List<List<LatLngWrapper>>
) : PolygonOptionsWrapper {
    val polygonOptions: PolygonOptions = PolygonOptions().apply {
        fillColor(fillColor)
        addAll(latLngWrappers.toLatLngs())
        strokeColor(strokeColor)
        strokeWidth(strokeWidth)
        // A null zIndex keeps the default; each inner list becomes one hole, and an empty holes
        // list adds none.
        zIndex?.let { zIndex(it) }
        holes.forEach { addHole(it.toLatLngs()) }
    }

    private fun List<LatLngWrapper>.toLatLngs(): List<LatLng> = map { (it as GoogleLatLngWrapper).latLng }

}
