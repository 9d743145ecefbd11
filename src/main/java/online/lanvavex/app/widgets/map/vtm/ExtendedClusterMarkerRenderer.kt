package online.lanvavex.app.widgets.map.vtm

import online.lanvavex.app.widgets.map.vtm.marker.ClusterMarkerRenderer
import online.lanvavex.app.widgets.map.vtm.marker.MarkerInterface
import online.lanvavex.app.widgets.map.vtm.marker.MarkerLayer
import online.lanvavex.app.widgets.map.vtm.marker.MarkerSymbol

/**
 * A cluster renderer that tells whether an item was last drawn inside a cluster, so a tap on it
 * can be handled as a cluster tap.
 */
class ExtendedClusterMarkerRenderer(
    markerLayer: MarkerLayer<out MarkerInterface>?,
    defaultSymbol: MarkerSymbol,
    style: ClusterStyle
) : ClusterMarkerRenderer(markerLayer, defaultSymbol, style) {

    fun isInCluster(index: Int): Boolean = mClusterSizes.getOrElse(index) { 1 } > 1
}
