/*
 * Redraws drive zones by removing the previous polygons and adding one polygon per zone with the
 * drive-zone colours and a 2 dp stroke. Each polygon is stored under its polygon key together with
 * the zone it came from.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import androidx.core.content.ContextCompat
import io.reactivex.functions.Consumer
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.R
import online.lanvavex.app.Utils

class DriveZonesConsumer(private val handler: OnCreateHandler) : Consumer<List<Zone>> {

    override fun accept(zones: List<Zone>) {
        handler.mapView.driveZones.forEach { (_, data) -> data.remove() }
        handler.mapView.driveZones = with(handler.mapView) {
            val fillDriveZone = ContextCompat.getColor(activity, R.color.drive_zone_fill)
            val strokeDriveZone = ContextCompat.getColor(activity, R.color.drive_zone_stroke)
            // zIndex follows zone priority, so where zones overlap, a zone with priority 3 is
            // drawn over one with priority 1.
            zones.associate {
                val polygon =
                    map.addPolygon(mapFactory.newPolygonOptions(
                        color = fillDriveZone,
                        outerCoordinates = it.coordinates.map { point -> toLatLng(point) },
                        strokeColor = strokeDriveZone,
                        strokeWidth = Utils.pixelsFromDp(activity, 2f),
                        zIndex = it.priority.toFloat()))
                polygon.key to ZoneData(polygon, it)
            }
        }
    }
}
