/*
 * Exposes a Mapbox camera position through the shared interface; target builds a fresh
 * MapboxLatLngWrapper on every read, and zoom is returned unchanged.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.camera.CameraPosition

import online.lanvavex.app.widgets.map.googleMapbox.factory.CameraPositionWrapper

class MapboxCameraPositionWrapper(private val cameraPosition: CameraPosition) : CameraPositionWrapper {
    override val target: MapboxLatLngWrapper
        get() = MapboxLatLngWrapper(cameraPosition.target)

    override val zoom: Double
        get() = cameraPosition.zoom
}
