package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Function
import online.lanvavex.app.presentation.presenter.City

/**
 * A picked city becomes the preferred city id.
 */
internal object PrefCityMapper : Function<City, String> {
    override fun apply(city: City): String = city.id
}
