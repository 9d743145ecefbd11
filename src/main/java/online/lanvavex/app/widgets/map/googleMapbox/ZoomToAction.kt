package online.lanvavex.app.widgets.map.googleMapbox

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.widgets.map.AbstractMapView

/**
 * Moves the camera to a city, close enough for its cars to show instead of the city markers.
 */
class ZoomToAction(private val handler: OnCreateHandler) : (City) -> Unit {

    override fun invoke(city: City) {
        handler.mapView.focusPoint(Coordinates(city.lat, city.lng), AbstractMapView.ZoomLevel.CITY)
    }
}
