package online.lanvavex.app.widgets.map.googleMapbox

import online.lanvavex.app.widgets.map.googleMapbox.factory.ClusterItemWrapper

/**
 * A tap on a single car marker selects that car.
 */
internal class ClusterItemClickHandler(private val mapView: GoogleMapView) : (ClusterItemWrapper) -> Boolean {

    override fun invoke(item: ClusterItemWrapper): Boolean {
        mapView.onCarClickListener?.onMarkerClick(item.carData)
        return true
    }
}
