/*
 * Converts polygon settings into Mapbox PolygonOptions for the fill and a list of PolylineOptions
 * for the outlines. Both are built once, at construction.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import android.graphics.Color

import com.mapbox.mapboxsdk.annotations.PolygonOptions
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.geometry.LatLng

import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonOptionsWrapper

class MapboxPolygonOptionsWrapper(
    fillColor: Int,
    outerLatLngWrappers: List<LatLngWrapper>,
    lineColor: Int,
    width: Float,
    holes: List<List<LatLngWrapper>>
): PolygonOptionsWrapper {
    private val latLngs = toLatLngs(outerLatLngWrappers)
    private val holeLatLngs = holes.map { toLatLngs(it) }

    private fun toLatLngs(list: List<LatLngWrapper>): List<LatLng> {
        return list.map { (it as MapboxLatLngWrapper).latLng }
    }

    private data class ColorData(
        val alpha: Float,
        val color: Int
    )

    // Splits an ARGB color into an opaque color and a separate alpha value
    private fun getFixedColorData(color: Int): ColorData {
        /**
         * Example: ARGB 0x80FF0000 gives alpha 128 / 255 ≈ 0.50 and the opaque color 0xFFFF0000;
         * the alpha is then applied separately through alpha().
         */
        val alpha = Color.alpha(color).toFloat() / 255
        val mapBoxColor = Color.argb(
            255,
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )

        return ColorData(alpha, mapBoxColor)
    }

    /**
     * Built after latLngs and holeLatLngs, since property initializers run in declaration order;
     * moving it above them would read null lists.
     */
    val polygonOptions: PolygonOptions = PolygonOptions().apply {
        val fixedColorData = getFixedColorData(fillColor)
        fillColor(fixedColorData.color)
        alpha(fixedColorData.alpha)
        addAll(latLngs)

        holeLatLngs.forEach {
            addHole(it)
        }
    }

    // One outline per ring: every hole plus the outer boundary
    val polylineOptions: List<PolylineOptions> = holeLatLngs.toMutableList().also {
        // Works on a copy of holeLatLngs, so the outer ring is appended last without changing the
        // holes used for the fill; two holes give three polylines.
        it.add(latLngs)
    }.map {
        val fixedColorData = getFixedColorData(lineColor)
        PolylineOptions().apply {
            color(fixedColorData.color)
            alpha(fixedColorData.alpha)
            // Each outline is drawn at half the given width.
            width(width/2)
            addAll(it)
        }
    }
}
