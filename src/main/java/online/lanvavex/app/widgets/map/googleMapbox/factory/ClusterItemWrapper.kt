package online.lanvavex.app.widgets.map.googleMapbox.factory

import online.lanvavex.app.DataModels.CarData

/**
 * A car marker handed to the cluster manager.
 */
interface ClusterItemWrapper {
    val carData: CarData
    val position: LatLngWrapper
}
