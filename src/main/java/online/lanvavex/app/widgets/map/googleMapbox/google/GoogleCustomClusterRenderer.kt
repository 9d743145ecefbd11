/*
 * Extends the library's default cluster renderer so that each rendering hook defers to a
 * ClusterRendererWrapper, which receives wrapped marker options to edit. The constructor casts the
 * map and the cluster manager to their Google wrappers, so any other implementation fails with
 * ClassCastException.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google

import android.content.Context

import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.CustomClusterRenderer
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.factory.GoogleClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.factory.GoogleMapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.factory.GoogleMarkerOptionsWrapper

class GoogleCustomClusterRenderer(
    context: Context, map: MapWrapper, clusterManager: ClusterManagerWrapper,
    private val clusterRendererWrapper: ClusterRendererWrapper
) :
    DefaultClusterRenderer<GoogleClusterItem>(
        context, (map as GoogleMapWrapper).map,
        (clusterManager as GoogleClusterManagerWrapper).clusterManager
    ), CustomClusterRenderer {

    override fun onBeforeClusterItemRendered(
        item: GoogleClusterItem,
        markerOptions: MarkerOptions
    ) {
        // The superclass's item styling is skipped, and the wrapper alone fills the options from
        // the item's marker.
        clusterRendererWrapper.onBeforeClusterItemRendered(
            item.marker,
            GoogleMarkerOptionsWrapper(markerOptions)
        )
    }

    override fun onBeforeClusterRendered(
        cluster: Cluster<GoogleClusterItem>,
        markerOptions: MarkerOptions
    ) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        // super sets the default bucket icon first. With the library's default buckets, a cluster
        // of 23 gives "20+" and a cluster of 7 gives "7".
        val clusterText = getClusterText(getBucket(cluster))
        clusterRendererWrapper.onBeforeClusterRendered(
            clusterText,
            GoogleMarkerOptionsWrapper(markerOptions)
        )
    }

    override fun shouldRenderAsCluster(cluster: Cluster<GoogleClusterItem>): Boolean {
        // The library's own verdict, based on cluster size, is passed in, and whatever the wrapper
        // returns decides.
        return clusterRendererWrapper.shouldRenderAsCluster(super.shouldRenderAsCluster(cluster))
    }

    override fun getColor(clusterSize: Int): Int {
        return clusterRendererWrapper.getColor(super.getColor(clusterSize))
    }
}
