/*
 * Adapts a ready GoogleMap to the MapWrapper interface used by shared map code. Wrappers coming in
 * are downcast to their Google classes and unwrapped. SDK results and event arguments going out
 * are put into new Google wrapper objects, so every event gets a fresh wrapper. Each listener
 * setter replaces any listener set earlier for that event type on the map.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import android.annotation.SuppressLint

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.widgets.map.googleMapbox.factory.CameraUpdateWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MapWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerOptionsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.MarkerWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonKey
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolygonOptionsWrapper
import online.lanvavex.app.widgets.map.googleMapbox.factory.PolylineOptionsWrapper

class GoogleMapWrapper(
    val map: GoogleMap
) : MapWrapper {


    /**
     * CameraPosition is immutable, so the result is a snapshot taken at call time.
     */
    override fun getCameraPosition() = GoogleCameraPositionWrapper(map.cameraPosition)

    override fun animateCamera(cameraUpdate: CameraUpdateWrapper) {
        map.animateCamera((cameraUpdate as GoogleCameraUpdateWrapper).cameraUpdate)
    }

    override fun animateCamera(
        cameraUpdate: CameraUpdateWrapper,
        durationMs: Int
    ) {
        // A null callback means no notice is given when the animation finishes or is cancelled.
        map.animateCamera(
            (cameraUpdate as GoogleCameraUpdateWrapper).cameraUpdate,
            durationMs,
            null
        )
    }

    override fun setPadding(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        map.setPadding(
            left,
            top,
            right,
            bottom
        )
    }

    /**
     * Lint's permission check is suppressed here; the SDK throws SecurityException if location
     * permission has not been granted when this runs.
     */
    @SuppressLint("MissingPermission")
    override fun enableMyLocation() {
        map.isMyLocationEnabled = true
    }

    override fun setOnMapClickListener(listener: (latLngWrapper: LatLngWrapper) -> Unit) {
        map.setOnMapClickListener { listener(GoogleLatLngWrapper(it)) }
    }

    override fun setOnPolygonClickListener(onPolygonClickListener: (polygonKey: PolygonKey) -> Unit) {
        map.setOnPolygonClickListener { onPolygonClickListener(GooglePolygonKey(it)) }
    }

    /**
     * Returning true consumes the click; returning false lets the SDK run its default marker
     * behaviour.
     */
    override fun setOnMarkerClickListener(onMarkerClickListener: (marker: MarkerWrapper) -> Boolean) {
        map.setOnMarkerClickListener { onMarkerClickListener(GoogleMarkerWrapper(it)) }
    }

    override fun setOnCameraIdleListener(onCameraIdleListener: () -> Unit) {
        map.setOnCameraIdleListener { onCameraIdleListener() }
    }

    override fun addPolyline(polylineOptionsWrapper: PolylineOptionsWrapper): GooglePolylineWrapper {
        return GooglePolylineWrapper(
            map.addPolyline((polylineOptionsWrapper as GooglePolylineOptionsWrapper)
            .polylineOptions))
    }

    override fun addMarker(markerOptionsWrapper: MarkerOptionsWrapper): GoogleMarkerWrapper {
        return GoogleMarkerWrapper(map.addMarker((markerOptionsWrapper as GoogleMarkerOptionsWrapper)
            .markerOptions))
    }

    override fun addPolygon(polygonOptionsWrapper: PolygonOptionsWrapper): GooglePolygonWrapper {
        // Polygons are not clickable by default, so this setting is needed for
        // setOnPolygonClickListener to fire for them.
        return GooglePolygonWrapper(map.addPolygon((polygonOptionsWrapper as GooglePolygonOptionsWrapper)
            .polygonOptions).apply {
            isClickable = true
        })
    }

    override fun setAllGesturesEnabled(enabled: Boolean) {
        map.uiSettings.setAllGesturesEnabled(enabled)
    }

    private fun LatLng.toCoordinates() = Coordinates(
        latitude = latitude,
        longitude = longitude
    )

    override fun setMapMoveListener(listener: (latLng: Coordinates) -> Unit) {
        // Reads the camera target on every move event, so the listener gets the coordinates of the
        // map centre continuously while the camera moves.
        map.setOnCameraMoveListener { listener(map.cameraPosition.target.toCoordinates()) }
    }
}
