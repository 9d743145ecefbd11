package online.lanvavex.app.widgets.map.googleMapbox

import android.location.Location
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.utils.NullableWrapper

/**
 * What the location-based city switch needs: the cities, the user's location, the preferred city
 * id and the config (for the current backend URL).
 */
data class SwitchCityData(
    val cities: List<City>,
    val locationWrapper: NullableWrapper<Location>,
    val prefCity: String,
    val config: ConfigRepository
)
