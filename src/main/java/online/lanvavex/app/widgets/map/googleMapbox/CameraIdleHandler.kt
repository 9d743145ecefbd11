package online.lanvavex.app.widgets.map.googleMapbox

/**
 * When the camera stops, the zoom is published (cars or cities, marker sizes) and the cars are
 * re-clustered.
 */
internal class CameraIdleHandler(private val mapView: GoogleMapView) : () -> Unit {

    override fun invoke() {
        mapView.zoomLevel.accept(mapView.map.cameraPosition.zoom)
        mapView.carsClusterManager.onCameraIdle()
    }
}
