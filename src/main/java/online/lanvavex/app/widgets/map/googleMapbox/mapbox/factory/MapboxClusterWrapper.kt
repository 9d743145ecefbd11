/*
 * Exposes a plugin cluster through the shared interface; items builds a new list of fresh
 * MapboxClusterItemWrapper objects on each read, in the cluster's own order.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.plugins.cluster.clustering.Cluster

import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.MapboxClusterItem

class MapboxClusterWrapper(
    val cluster: Cluster<MapboxClusterItem>
) : ClusterWrapper {

    override val items: List<MapboxClusterItemWrapper>
        get() = cluster.items.map { MapboxClusterItemWrapper(it) }
}
