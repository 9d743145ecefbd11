/*
 * Suggests switching to the city the user is actually in. It finds the current city from the
 * cities, location and preferred city. If that city differs from the preferred one and the user is
 * inside its radius, the switch happens silently when the base URL already matches. Otherwise a
 * dialog asks first, and confirming it runs SwitchCityAction.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.functions.Consumer
import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.location.DialogRegionSelection
import online.lanvavex.app.presentation.presenter.City
import online.lanvavex.app.widgets.DialogAndroidAlert

class SwitchCityConsumer(
    private val handler: OnCreateHandler,
    private val currentCityFinder: CurrentCityFinder,
    private val selectedCityRelay: BehaviorRelay<City>,
    private val switchCity: SwitchCityAction) : Consumer<SwitchCityData> {

    override fun accept(data: SwitchCityData) {
        val (cities, location, prefCity, config) = data

        if (cities.isEmpty())
            return

        val city = currentCityFinder(cities, location, prefCity)
        if (city.id != prefCity) {
            // The location is dereferenced with !!, so null locations must be dropped beforehand,
            // as SwitchCityFilter does. distanceTo returns metres, so a distance of 12000 against
            // a radius of 30000 proceeds.
            val distance = location.value!!.distanceTo(android.location.Location("").apply { latitude = city.lat; longitude = city.lng })
            if (distance < city.radius) {
                if (config.baseUrl == city.url) {
                    Preferences.city = city.id
                    selectedCityRelay.accept(city)
                } else {
                    DialogRegionSelection.getDialogAlertAndroid(
                        city.name,
                        handler.mapView.activity.getString(R.string.yes),
                        handler.mapView.activity.getString(R.string.no), object: DialogAndroidAlert.DelegateDialogAndroid{
                        override fun onSuccess() {
                            switchCity(city)
                        }
                        // Declining leaves the preferred city and the selected city unchanged.
                        override fun onCancel() {
                        }
                    }).show((handler.mapView.activity as androidx.fragment.app.FragmentActivity).supportFragmentManager, null)
                }
            }
        }
    }
}
