/*
 * Wraps the library ClusterManager for one Google map and translates between the shared wrapper
 * types and the Google types in both directions. Items, markers and renderers passed in must be
 * the Google implementations, because each one is cast to reach the inner object. Items added or
 * cleared do not show until cluster() runs, and onCameraIdle should receive the map's camera idle
 * events so that clusters follow zoom changes.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import android.content.Context

import com.google.maps.android.clustering.ClusterManager

import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterItemWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterManagerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.google.GoogleClusterItem
import online.lanvavex.app.widgets.map.googleMapbox.google.GoogleCustomClusterRenderer

class GoogleClusterManagerWrapper(context: Context, mapWrapper: GoogleMapWrapper) :
    ClusterManagerWrapper {
    val clusterManager = ClusterManager<GoogleClusterItem>(context, mapWrapper.map)

    /**
     * Returns true when the manager handled the click as one of its own markers.
     */
    override fun onMarkerClick(markerWrapper: MarkerWrapper) =
        clusterManager.onMarkerClick((markerWrapper as GoogleMarkerWrapper).marker)

    override fun setOnClusterItemClickListener(onClusterItemClickListener: (clusterItem: ClusterItemWrapper) -> Boolean) {
        // Each callback wraps the library's item afresh, and the listener's Boolean is returned to
        // the library as whether the click was consumed.
        clusterManager.setOnClusterItemClickListener {
            onClusterItemClickListener.invoke(
                GoogleClusterItemWrapper(it)
            )
        }
    }

    override fun onCameraIdle() {
        clusterManager.onCameraIdle()
    }

    override fun setRenderer(clusterRendererWrapper: ClusterRendererWrapper) {
        clusterManager.renderer = (clusterRendererWrapper.customClusterRenderer as GoogleCustomClusterRenderer)
    }

    override fun setOnClusterClickListener(onClusterClickListener: (cluster: ClusterWrapper) -> Boolean) {
        clusterManager.setOnClusterClickListener {
            onClusterClickListener.invoke(GoogleClusterWrapper(it))
        }
    }

    override fun clearItems() {
        clusterManager.clearItems()
    }

    override fun addItems(clusterItems: List<ClusterItemWrapper>) {
        clusterManager.addItems((clusterItems.map { (it as GoogleClusterItemWrapper).googleClusterItem}))
    }

    override fun cluster() {
       clusterManager.cluster()
    }
}
