/*
 * Connects the Mapbox clustering plugin's default renderer to a platform-neutral
 * ClusterRendererWrapper. Each plugin hook runs the base behaviour first where there is one, then
 * hands the result or the wrapped marker options to the wrapper to adjust. The constructor unwraps
 * the map and cluster manager, so both must be the Mapbox variants or the casts throw
 * ClassCastException.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox

import android.content.Context

import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.plugins.cluster.clustering.Cluster
import com.mapbox.mapboxsdk.plugins.cluster.clustering.view.DefaultClusterRenderer

import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.CustomClusterRenderer
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory.MapboxClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory.MapboxMapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory.MapboxMarkerOptionsWrapper

/**
 * Cluster renderer that delegates marker styling and clustering decisions to a [ClusterRendererWrapper].
 */
class MapboxCustomClusterRenderer(
    context        : Context,
    map            : MapWrapper,
    clusterManager : ClusterManagerWrapper,
    private val clusterRendererWrapper: ClusterRendererWrapper
) : DefaultClusterRenderer<MapboxClusterItem>(
    context,
    (map as MapboxMapWrapper).map,
    (clusterManager as MapboxClusterManagerWrapper).clusterManager
), CustomClusterRenderer {

    /**
     * Single items get no base styling here, so the wrapper alone fills the options, working from
     * the item's own marker.
     */
    override fun onBeforeClusterItemRendered(item: MapboxClusterItem, markerOptions: MarkerOptions) =
        clusterRendererWrapper.onBeforeClusterItemRendered(item.marker, MapboxMarkerOptionsWrapper(markerOptions))

    override fun onBeforeClusterRendered(cluster: Cluster<MapboxClusterItem>, markerOptions: MarkerOptions) {

        // Base styling is applied first, so anything the wrapper sets on the same options
        // afterwards wins.
        super.onBeforeClusterRendered(cluster, markerOptions)
        // The wrapper receives only the label text the base class derives from the cluster's
        // bucket, not the cluster itself.
        clusterRendererWrapper.onBeforeClusterRendered(getClusterText(getBucket(cluster)), MapboxMarkerOptionsWrapper(markerOptions))
    }

    override fun shouldRenderAsCluster(cluster: Cluster<MapboxClusterItem>): Boolean {
        // The plugin's own decision is passed in, so the wrapper can keep it or override it.
        val baseBol = super.shouldRenderAsCluster(cluster)
        return clusterRendererWrapper.shouldRenderAsCluster(baseBol)
    }

    override fun getColor(clusterSize: Int): Int {

        val baseColor = super.getColor(clusterSize)
        return clusterRendererWrapper.getColor(baseColor)
    }

}
