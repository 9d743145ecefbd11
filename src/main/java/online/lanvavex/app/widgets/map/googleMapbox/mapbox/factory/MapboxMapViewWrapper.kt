/*
 * Hosts a Mapbox MapView inside a given container and relays activity lifecycle events to it.
 * Construction registers the access key from ConfigRepository, creates the view and adds it to the
 * container. getMapAsync then configures UI settings, loads the configured style, activates the
 * location component and creates the CircleManager before handing the caller a MapboxMapWrapper.
 * The host must forward each lifecycle callback, starting with onCreate, for the view to work.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup

import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapViewWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper

class MapboxMapViewWrapper(activity: Activity, container: ViewGroup) : MapViewWrapper {

    private val configRepository: ConfigRepository by lazy { Injector.getInstance().provideConfigComponent().getConfigRepository() }

    private val mapView: MapView

    // Created once the map style has finished loading
    private lateinit var circleManager: CircleManager

    /**
     * Mapbox.getInstance runs before the MapView is constructed, since the Mapbox SDK needs its
     * instance and access key to exist before any MapView is created.
     */
    init {
        Mapbox.getInstance(activity, configRepository.mapBoxKey)
        mapView = MapView(activity)
        container.addView(mapView)
    }

    override val width: Int get() = mapView.width

    override fun onCreate(bundle: Bundle?) {
        mapView.onCreate(bundle)
    }

    override fun getMapAsync(callback: (MapWrapper) -> Unit) {
        // The caller's callback runs only inside onStyleLoaded, so any wrapper it receives has a
        // loaded style, an active location component and an assigned circleManager.
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: MapboxMap) {
                // Rotation is disabled both as a gesture and while pinch scaling.
                map.uiSettings.apply {
                    isCompassEnabled = false
                    isLogoEnabled = false
                    isRotateGesturesEnabled = false
                    isDisableRotateWhenScaling = true
                }
                map.setStyle(configRepository.mapBoxStyle, object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {
                        map.locationComponent.activateLocationComponent(
                            LocationComponentActivationOptions.builder(
                                LanvaVexApplication.instance, style
                            ).build()
                        )
                        circleManager = CircleManager(mapView, map, style)
                        callback(MapboxMapWrapper(this@MapboxMapViewWrapper, map))
                    }
                })
            }
        })
    }

    override fun onStart() {
        mapView.onStart()
    }

    override fun onResume() {
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
    }

    override fun onStop() {
        mapView.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The view can be destroyed before the style finishes loading, in which case circleManager
        // was never assigned and cleanup for it is skipped.
        if (::circleManager.isInitialized) circleManager.onDestroy()
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        mapView.onLowMemory()
    }
}
