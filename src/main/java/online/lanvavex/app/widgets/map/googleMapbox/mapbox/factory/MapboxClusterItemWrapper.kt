/*
 * Presents a MapboxClusterItem through the shared ClusterItemWrapper interface; position is
 * re-wrapped on each read, and carData is the item's own object, not a copy.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterItemWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.MapboxClusterItem

class MapboxClusterItemWrapper(
    val mapboxClusterItem: MapboxClusterItem
) : ClusterItemWrapper {


    override val position: MapboxLatLngWrapper
        get() = MapboxLatLngWrapper(mapboxClusterItem.position)

    override val carData: CarData
        get() = mapboxClusterItem.carData
}
