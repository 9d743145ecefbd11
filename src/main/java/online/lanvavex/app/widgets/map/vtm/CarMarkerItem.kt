package online.lanvavex.app.widgets.map.vtm

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.vtm.marker.MarkerItem
import org.oscim.core.GeoPoint

/**
 * A car marker; a tap on it selects [carData].
 */
class CarMarkerItem(val carData: CarData, title: String?, description: String?, geoPoint: GeoPoint) :
    MarkerItem(title, description, geoPoint)
