/*
 * Wraps the Mapbox ClusterManagerPlugin behind the shared ClusterManagerWrapper and converts types
 * in both directions. Incoming wrappers are cast down to their Mapbox objects, and plugin
 * callbacks are handed back as fresh Mapbox wrappers. The plugin is created on the given map when
 * this object is built, and cluster() asks it to recompute the groups.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import android.content.Context

import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterManagerPlugin

import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterItemWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.CustomClusterRenderer
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.MapboxClusterItem
import online.lanvavex.app.widgets.map.googleMapbox.mapbox.MapboxCustomClusterRenderer

class MapboxClusterManagerWrapper(context: Context, mapWrapper: MapboxMapWrapper) :
    ClusterManagerWrapper {

    val clusterManager = ClusterManagerPlugin<MapboxClusterItem>(
        context,
        mapWrapper.map
    )

    /**
     * Only a MapboxMarkerWrapper is accepted; any other MarkerWrapper makes the cast throw.
     */
    override fun onMarkerClick(markerWrapper: MarkerWrapper) =
        clusterManager.onMarkerClick((markerWrapper as MapboxMarkerWrapper).marker)

    override fun setOnClusterItemClickListener(onClusterItemClickListener: (ClusterItemWrapper) -> Boolean) {
        // A new MapboxClusterItemWrapper is made for each click, and the listener's Boolean goes
        // back to the plugin unchanged.
        clusterManager.setOnClusterItemClickListener {
            onClusterItemClickListener(MapboxClusterItemWrapper(it))
        }
    }

    override fun onCameraIdle() = clusterManager.onCameraIdle()

    override fun setRenderer(clusterRendererWrapper: ClusterRendererWrapper) {
        // The wrapper must hold a non-null MapboxCustomClusterRenderer; null or another renderer
        // type makes the cast throw.
        val customClusterRenderer: CustomClusterRenderer? = clusterRendererWrapper.customClusterRenderer
        clusterManager.setRenderer(customClusterRenderer as MapboxCustomClusterRenderer)
    }

    override fun setOnClusterClickListener(onClusterClickListener: (ClusterWrapper) -> Boolean) =
        clusterManager.setOnClusterClickListener {
            onClusterClickListener(MapboxClusterWrapper(it))
        }

    override fun clearItems() = clusterManager.clearItems()

    override fun addItems(clusterItems: List<ClusterItemWrapper>) =
        clusterManager.addItems(clusterItems.map { (it as MapboxClusterItemWrapper).mapboxClusterItem })

    override fun cluster() = clusterManager.cluster()

}
