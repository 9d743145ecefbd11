/*
 * Draws one polygon covering the given world outline with every zone cut out as a hole, replacing
 * the previous one, so only the area outside all zones is shaded.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Consumer
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.Zone

class WhitePolygonConsumer(
    private val handler: OnCreateHandler,
    private val worldOutline: List<Pair<Double, Double>>) : Consumer<List<Zone>> {

    override fun accept(zones: List<Zone>) {
        handler.mapView.whitePolygon?.remove()
        handler.mapView.whitePolygon = with(handler.mapView) {
            val mapWorldBorder = worldOutline.map { (lat, lng) -> Coordinates(lat, lng) }

            val (outline, holes) = subtractHoles(mapWorldBorder, zones.map(Zone::coordinates), true)!!

            // This is an ARGB value with alpha 0xB0 (176 of 255) and zero colour channels, a
            // translucent black used for both the fill and the zero-width stroke.
            val alpha = 0xB0 shl 24

            map.addPolygon(mapFactory.newPolygonOptions(
                color = alpha,
                outerCoordinates = outline.toLatLngs(),
                strokeColor = alpha,
                strokeWidth = 0f,
                holes = holes.map { it.toLatLngs() }))
        }
    }
}
