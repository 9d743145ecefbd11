package online.lanvavex.app.widgets.map.googleMapbox.factory

import online.lanvavex.app.widgets.map.googleMapbox.ClusterRendererWrapper

/**
 * Groups the car markers of a map into clusters.
 */
interface ClusterManagerWrapper {
    fun onMarkerClick(markerWrapper: MarkerWrapper): Boolean

    fun onCameraIdle()

    fun setOnClusterItemClickListener(onClusterItemClickListener: (ClusterItemWrapper) -> Boolean)

    fun setOnClusterClickListener(onClusterClickListener: (ClusterWrapper) -> Boolean)

    fun setRenderer(clusterRendererWrapper: ClusterRendererWrapper)

    fun clearItems()

    fun addItems(clusterItems: List<ClusterItemWrapper>)

    /**
     * Redraws the markers from the current items.
     */
    fun cluster()
}
