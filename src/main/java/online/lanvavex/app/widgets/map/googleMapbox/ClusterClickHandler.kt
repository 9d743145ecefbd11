package online.lanvavex.app.widgets.map.googleMapbox

import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterWrapper

/**
 * A tap on a cluster centres the map on its cars and zooms in three levels.
 */
internal class ClusterClickHandler(private val mapView: GoogleMapView) : (ClusterWrapper) -> Boolean {

    override fun invoke(cluster: ClusterWrapper): Boolean {
        val positions = cluster.items.map { it.position }
        if (positions.isEmpty()) return false
        with(mapView) {
            val center = mapFactory.newLatLng(positions.map { it.latitude }.average(), positions.map { it.longitude }.average())
            map.animateCamera(mapFactory.newLatLngZoomUpdate(center, map.cameraPosition.zoom + 3))
        }
        return true
    }
}
