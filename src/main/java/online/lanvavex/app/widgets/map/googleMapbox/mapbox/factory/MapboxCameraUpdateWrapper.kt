/*
 * Carries a Mapbox CameraUpdate behind the shared CameraUpdateWrapper interface and adds no
 * behaviour of its own.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.camera.CameraUpdate

import online.lanvavex.app.widgets.map.googleMapbox.factory.CameraUpdateWrapper

class MapboxCameraUpdateWrapper(
    val cameraUpdate: CameraUpdate
): CameraUpdateWrapper
