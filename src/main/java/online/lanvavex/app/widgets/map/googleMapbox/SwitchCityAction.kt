/*
 * Switches the app to a chosen city. If the city's deep link uses a foreign scheme, it is handed
 * to an outside app, or the download link is opened when nothing resolves it. Otherwise the city
 * becomes the preferred one. If the city uses the current base URL, the map zooms to it and it is
 * published; if not, the app is reconfigured and restarted.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import android.content.Intent
import android.net.Uri
import com.jakewharton.rxrelay2.BehaviorRelay
import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.DevConfig
import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.City

class SwitchCityAction(
    private val handler: OnCreateHandler,
    private val zoomTo: ZoomToAction,
    private val selectedCityRelay: BehaviorRelay<City>) : (City) -> Unit {

    override fun invoke(city: City) {
        var deep = city.deeplink?.let { Uri.parse(it + "car") }
        // The config relay must already hold a value, even on the external-link path, or this
        // throws.
        val config = handler.mapView.configRepositoryRelay.value!!
        if (deep != null && deep.scheme != handler.mapView.activity.getString(R.string.deep_link_scheme)) {
            var intent: Intent? = Intent(Intent.ACTION_VIEW, deep)
            // If no installed activity handles the deep link, the city's download URL is opened
            // instead.
            if (intent!!.resolveActivity(handler.mapView.activity.packageManager) == null)
                intent = null
            if (intent == null)
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(city.download))
            handler.mapView.activity.startActivity(intent)
        } else {
            Preferences.city = city.id
            if (config.baseUrl == city.url) {
                zoomTo(city)
                selectedCityRelay.accept(city)
            } else {
                val injector = Injector.getInstance()
                val applicationComponent = injector.provideApplicationComponent()
                val userSettingsRepository = applicationComponent.userSettingsRepository
                // The new URL goes into DevConfig and the tech-mode settings before the config
                // component is destroyed and the task is cleared and relaunched.
                DevConfig.baseUrl = city.url
                userSettingsRepository.setIsTechModeEnabled(true)
                userSettingsRepository.setTechBaseUrl(DevConfig.baseUrl)
                injector.destroyConfigComponent()
                handler.mapView.activity.startActivity(LoadingActivity.newIntent().apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                handler.mapView.activity.finish()
            }
        }
    }
}
