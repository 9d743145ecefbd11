/*
 * Redraws rent-end zones as polygons with holes, replacing the ones from the previous emission and
 * keying each by its polygon key. Each input pair holds a zone and the rings cut out of it, and
 * the colours depend on the zone's bonus.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Consumer
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.Utils

class RentEndZonesConsumer(private val handler: OnCreateHandler) :
    Consumer<List<Pair<Zone, List<List<Coordinates>>>>> {

    override fun accept(zones: List<Pair<Zone, List<List<Coordinates>>>>) {
        handler.mapView.rentEndZones.forEach { (_, data) -> data.remove() }
        // A bonus counts only when hasBonus is set. A positive value picks the bonus colours and a
        // negative one the paid colours, while zero or no bonus gives the plain zone colours:
        // hasBonus with bonusValue 0 gives fillZone.
        val fillColor = { zone: Zone ->
            when {
                zone.hasBonus && zone.bonusValue > 0 -> handler.mapView.fillBonus
                zone.hasBonus && zone.bonusValue < 0 -> handler.mapView.fillPaid
                else -> handler.mapView.fillZone
            }
        }
        val strokeColor = { zone: Zone ->
            when {
                zone.hasBonus && zone.bonusValue > 0 -> handler.mapView.strokeBonus
                zone.hasBonus && zone.bonusValue < 0 -> handler.mapView.strokePaid
                else -> handler.mapView.strokeZone
            }
        }
        handler.mapView.rentEndZones = with(handler.mapView) {
            zones.associate { (zone, holes) ->
                val polygon =
                    map.addPolygon(mapFactory.newPolygonOptions(
                        color = fillColor(zone),
                        outerCoordinates = zone.coordinates.toLatLngs(),
                        strokeColor = strokeColor(zone),
                        strokeWidth = Utils.pixelsFromDp(activity, 1f),
                        zIndex = zone.priority.toFloat(),
                        holes = holes.map { it.toLatLngs() }))

                polygon.key to ZoneData(polygon, zone)
            }
        }
    }
}
