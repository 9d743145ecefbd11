package online.lanvavex.app.widgets.map.googleMapbox

import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper

/**
 * A tap on a city marker switches to that city and a tap on a fuel station opens it. Other
 * markers go to the car cluster manager; the map handles those it leaves unhandled as usual (place info windows).
 */
internal class MarkerClickListener(
    private val mapView: GoogleMapView,
    private val onCityClick: SwitchCityAction
) : (MarkerWrapper) -> Boolean {

    override fun invoke(marker: MarkerWrapper): Boolean {
        mapView.cityMarkers[marker]?.let { city ->
            onCityClick(city)
            return true
        }
        mapView.fuelStations[marker]?.let { station ->
            mapView.onCarClickListener?.onMarkerFuelStationClick(station)
            return true
        }
        return mapView.carsClusterManager.onMarkerClick(marker)
    }
}
