/*
 * Presents a GoogleClusterItem through the shared item interface, so click listeners can read its
 * car and position.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterItemWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.GoogleClusterItem

class GoogleClusterItemWrapper(val googleClusterItem: GoogleClusterItem): ClusterItemWrapper {
    override val carData: CarData get() {
        return googleClusterItem.carData
    }

    /**
     * Each read wraps the item's fixed LatLng in a new object.
     */
    override val position: GoogleLatLngWrapper get() {
        return GoogleLatLngWrapper(googleClusterItem.position)
    }
}
