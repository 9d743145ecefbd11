/*
 * Sends a tap on an item that was drawn merged into a cluster to the listener's cluster callback
 * instead of the normal item tap, so the caller can act on the whole cluster.
 */
package online.lanvavex.app.widgets.map.vtm

import online.lanvavex.app.widgets.map.vtm.marker.ItemizedLayer
import online.lanvavex.app.widgets.map.vtm.marker.MarkerInterface
import online.lanvavex.app.widgets.map.vtm.marker.MarkerRendererFactory
import org.oscim.map.Map

/**
 * An itemized layer whose taps on clustered items go to [OnClusterItemGestureListener.onClusterSingleTap].
 */
class ClusterItemizedLayer<T : MarkerInterface>(
    map: Map,
    itemList: MutableList<T>,
    rendererFactory: MarkerRendererFactory,
    private val listener: OnClusterItemGestureListener<T>
) : ItemizedLayer<T>(map, itemList, rendererFactory, listener) {

    interface OnClusterItemGestureListener<T> : ItemizedLayer.OnItemGestureListener<T> {
        fun onClusterSingleTap(index: Int, item: T): Boolean

        fun onClusterLongPress(index: Int, item: T): Boolean
    }

    override fun onSingleTapUpHelper(index: Int, item: T): Boolean {
        val renderer = mMarkerRenderer
        // Only an ExtendedClusterMarkerRenderer can tell whether the index was clustered in its
        // last draw; with any other renderer, every tap takes the normal path.
        return if (renderer is ExtendedClusterMarkerRenderer && renderer.isInCluster(index))
            listener.onClusterSingleTap(index, item)
        else
            super.onSingleTapUpHelper(index, item)
    }
}
