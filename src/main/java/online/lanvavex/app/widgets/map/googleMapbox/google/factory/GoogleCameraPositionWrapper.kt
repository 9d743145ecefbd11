package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.CameraPosition

import online.lanvavex.app.widgets.map.googleMapbox.factory.CameraPositionWrapper

class GoogleCameraPositionWrapper(private val cameraPosition: CameraPosition): CameraPositionWrapper {
    /**
     * The SDK stores zoom as Float; it is widened for the shared interface.
     */
    override fun getZoom(): Double {
        return cameraPosition.zoom.toDouble()
    }

    /**
     * A new wrapper is built on each call.
     */
    override fun getTarget(): GoogleLatLngWrapper {
        return GoogleLatLngWrapper(cameraPosition.target)
    }
}
