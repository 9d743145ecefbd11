/*
 * Presents a library Cluster through the shared interface.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.maps.android.clustering.Cluster

import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.GoogleClusterItem

class GoogleClusterWrapper(val cluster: Cluster<GoogleClusterItem>): ClusterWrapper {
    override val items: List<GoogleClusterItemWrapper> get() {
        // Rebuilt on each access, wrapping every member item in a new GoogleClusterItemWrapper.
        return cluster.items.map { googleClusterItem -> GoogleClusterItemWrapper(googleClusterItem) }
    }
}
