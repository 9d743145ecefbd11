package online.lanvavex.app.widgets.map.googleMapbox

import android.location.Location
import io.reactivex.functions.Consumer
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.NullableWrapper

/**
 * The initial focus goes to the current city, when there are cities; otherwise to the area of the
 * cars drawn (as OpenScienceMapView.focusInitial does).
 */
internal class FocusInitialSubscriber(
    private val mapView: GoogleMapView,
    private val currentCityFinder: CurrentCityFinder,
    private val zoomTo: ZoomToAction
) : Consumer<Triple<List<City>, NullableWrapper<Location>, String>> {

    override fun accept(data: Triple<List<City>, NullableWrapper<Location>, String>) {
        val (cities, location, prefCity) = data
        if (cities.isNotEmpty())
            zoomTo(currentCityFinder(cities, location, prefCity))
        else
            mapView.filteredCars.value?.third?.takeIf { it.isNotEmpty() }?.let { cars ->
                mapView.focusArea(cars.map { Coordinates(it.lat, it.lon) })
            }
    }
}
