/*
 * Exposes a Google CameraPosition through the shared camera interface.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.CameraPosition

import online.lanvavex.app.widgets.map.googleMapbox.factory.CameraPositionWrapper

class GoogleCameraPositionWrapper(private val cameraPosition: CameraPosition): CameraPositionWrapper {
    /**
     * The library's float zoom is widened to Double.
     */
    override val zoom: Double get() {
        return cameraPosition.zoom.toDouble()
    }

    /**
     * A new wrapper is made on every read.
     */
    override val target: GoogleLatLngWrapper get() {
        return GoogleLatLngWrapper(cameraPosition.target)
    }
}
