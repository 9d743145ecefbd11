/*
 * Adapts a MapboxMap to the MapWrapper interface. Incoming wrapper arguments are cast back to
 * their Mapbox classes to reach the SDK objects. SDK results and callback arguments are wrapped
 * again before they go back to the caller. The only state is the last camera-move listener, which
 * setMapMoveListener keeps so it can swap that listener out.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.widgets.map.googleMapbox.factory.CameraUpdateWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonKey
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonOptionsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolylineOptionsWrapper

class MapboxMapWrapper(
    val mapViewWrapper: MapboxMapViewWrapper,
    val map: MapboxMap
): MapWrapper {
    override fun getCameraPosition(): MapboxCameraPositionWrapper {
        return MapboxCameraPositionWrapper(map.cameraPosition)
    }

    /**
     * Expects a MapboxCameraUpdateWrapper; any other CameraUpdateWrapper makes the cast throw
     * ClassCastException.
     */
    override fun animateCamera(cameraUpdate: CameraUpdateWrapper) {
        map.animateCamera((cameraUpdate as MapboxCameraUpdateWrapper).cameraUpdate)
    }

    override fun animateCamera(
        cameraUpdate: CameraUpdateWrapper,
        duration: Int
    ) {
        // Same cast rule as above, with an explicit duration and no completion callback.
        map.animateCamera((cameraUpdate as MapboxCameraUpdateWrapper).cameraUpdate, duration, null)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        map.setPadding(left, top, right, bottom)
    }

    override fun enableMyLocation() {
        map.locationComponent.isLocationComponentEnabled = true
    }

    override fun setOnMapClickListener(setOnMapClickListener: (LatLngWrapper) -> Unit) {
        map.addOnMapClickListener {
            setOnMapClickListener(MapboxLatLngWrapper(it))
            // Returning false leaves the click unconsumed, so other Mapbox click listeners still
            // receive it; each call adds another listener rather than replacing one.
            false
        }
    }

    override fun setOnPolygonClickListener(onPolygonClickListener: (PolygonKey) -> Unit) {
        // Uses a setter, so a later call replaces the earlier polygon callback.
        map.setOnPolygonClickListener {
            onPolygonClickListener(MapboxPolygonKey(it))
        }
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: (MarkerWrapper) -> Boolean) {
        map.setOnMarkerClickListener {
            // The callback's Boolean goes straight back to Mapbox, where true marks the marker
            // click as handled.
            onMarkerClickListener(MapboxMarkerWrapper(it))
        }
    }

    override fun setOnCameraIdleListener(onCameraIdleListener: () -> Unit) {
        map.addOnCameraIdleListener {
            onCameraIdleListener()
        }
    }

    override fun addPolyline(polylineOptionsWrapper: PolylineOptionsWrapper): MapboxPolylineWrapper {
        return MapboxPolylineWrapper(
            map.addPolyline((polylineOptionsWrapper as MapboxPolylineOptionsWrapper).polylineOptions)
        )
    }

    override fun addMarker(markerOptionsWrapper: MarkerOptionsWrapper): MapboxMarkerWrapper {
        return MapboxMarkerWrapper(
            map.addMarker((markerOptionsWrapper as MapboxMarkerOptionsWrapper).markerOptions)
        )
    }

    override fun addPolygon(polygonOptionsWrapper: PolygonOptionsWrapper): MapboxPolygonWrapper {
        // Draws the filled polygon and, separately, one outline polyline per ring; the cast in the
        // first argument also smart-casts polygonOptionsWrapper for the second.
        return MapboxPolygonWrapper(
            map.addPolygon((polygonOptionsWrapper as MapboxPolygonOptionsWrapper).polygonOptions),
            map.addPolylines(polygonOptionsWrapper.polylineOptions)
        )
    }

    /**
     * Last listener added by setMapMoveListener, kept so the next call can remove it; null until
     * the first call.
     */
    private var previous: MapboxMap.OnCameraMoveListener? = null
    private fun toCoordinates(lng: LatLng): Coordinates {
        return Coordinates(lng.latitude, lng.longitude)
    }

    override fun setMapMoveListener(listener: ((Coordinates) -> Unit)) {
        // Only one move listener is kept registered at a time
        val previousListener = previous
        if (previousListener != null) {
            map.removeOnCameraMoveListener(previousListener)
        }

        val newListener = object : MapboxMap.OnCameraMoveListener {
            override fun onCameraMove() {
                // Reads the camera target at the moment of each move, not the position from when
                // the listener was set.
                listener(toCoordinates(map.cameraPosition.target))
            }
        }

        // Stored before registration so that the next setMapMoveListener call finds and removes
        // this listener.
        previous = newListener
        map.addOnCameraMoveListener(newListener)
    }

    override fun setAllGesturesEnabled(enabled: Boolean) {
        map.uiSettings.setAllGesturesEnabled(enabled)
    }
}
