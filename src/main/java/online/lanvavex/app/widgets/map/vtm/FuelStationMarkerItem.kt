package online.lanvavex.app.widgets.map.vtm

import online.lanvavex.app.DataModels.FuelStationData
import online.lanvavex.app.widgets.map.vtm.marker.MarkerItem
import org.oscim.core.GeoPoint

/**
 * A fuel station marker; a tap on it opens [fuelStationData].
 */
class FuelStationMarkerItem(val fuelStationData: FuelStationData, title: String?, description: String?, geoPoint: GeoPoint) :
    MarkerItem(title, description, geoPoint)
