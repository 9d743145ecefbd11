/*
 * Hosts a Google MapView inside a given container and exposes it through MapViewWrapper. The view
 * is added to the container when the wrapper is constructed. The host must forward Android
 * lifecycle events through the on* methods, starting with onCreate. getMapAsync then delivers the
 * configured map, wrapped, once it is ready.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.MapStyleOptions

import online.lanvavex.app.R
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapViewWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper

class GoogleMapViewWrapper(
    private val activity: Activity,
    container: ViewGroup
) : MapViewWrapper {

    /**
     * The compass is off in these initial options but is turned on in getMapAsync, so it ends up
     * enabled once the map is ready.
     */
    private val mapView = MapView(activity, GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(false)).also {
        container.addView(it)
    }

    /**
     * Stays zero until the view has been laid out.
     */
    override val width: Int
        get() = mapView.width


    override fun onCreate(savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
    }

    override fun getMapAsync(callback: (MapWrapper) -> Unit) {
        mapView.getMapAsync { map ->
            map.uiSettings.run {
                isCompassEnabled                = true
                isMapToolbarEnabled             = false
                isMyLocationButtonEnabled       = false
            }
            // The style is applied before the callback runs, so callers never see the unstyled
            // map; the boolean can differ by resource qualifier.
            if (activity.resources.getBoolean(R.bool.is_map_silver)) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    activity, R.raw.mapsilver))
            }
            callback(GoogleMapWrapper(map))
        }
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
        mapView.onDestroy()
    }

    override fun onLowMemory() {
        mapView.onLowMemory()
    }
}
