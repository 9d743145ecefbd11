package online.lanvavex.app.widgets.map.googleMapbox

import android.location.Location
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.NullableWrapper

/**
 * Finds the city the user is in: the nearest one to the known location; without a location the
 * preferred city, then the one named [defaultCityName], then the first. The list must not be
 * empty.
 */
class CurrentCityFinder(private val defaultCityName: String) :
    (List<City>, NullableWrapper<Location>, String) -> City {

    override fun invoke(cities: List<City>, location: NullableWrapper<Location>, prefCity: String): City {
        val position = location.value
        if (position != null) {
            return cities.minByOrNull { city ->
                FloatArray(1).also { Location.distanceBetween(position.latitude, position.longitude, city.lat, city.lng, it) }[0]
            }!!
        }
        return cities.firstOrNull { it.id == prefCity }
            ?: cities.firstOrNull { it.name == defaultCityName }
            ?: cities.first()
    }
}
