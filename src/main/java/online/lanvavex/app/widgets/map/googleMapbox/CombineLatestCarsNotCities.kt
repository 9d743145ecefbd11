package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Function3
import online.lanvavex.app.presentation.presenter.City

/**
 * True when the map shows cars rather than city markers: there are no cities, or the camera is
 * zoomed in to the threshold or closer.
 */
internal class CombineLatestCarsNotCities : Function3<List<City>, Int, Double, Boolean> {
    override fun apply(cities: List<City>, zoomThreshold: Int, zoom: Double): Boolean =
        cities.isEmpty() || zoom >= zoomThreshold
}
