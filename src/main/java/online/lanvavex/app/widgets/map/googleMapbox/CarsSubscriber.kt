package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Consumer
import online.lanvavex.app.DataModels.CarData

/**
 * Puts the filtered cars into the cluster manager while cars (not cities) are shown. The
 * selected car gets its selected icon.
 */
internal class CarsSubscriber(private val mapView: GoogleMapView) :
    Consumer<Pair<Boolean, Triple<Boolean, CarData?, List<CarData>?>>> {

    override fun accept(data: Pair<Boolean, Triple<Boolean, CarData?, List<CarData>?>>) {
        val (carsNotCities, carsData) = data
        val (_, selectedCar, cars) = carsData
        with(mapView) {
            carsClusterManager.clearItems()
            if (carsNotCities) {
                carsClusterManager.addItems(cars.orEmpty().map { car ->
                    mapFactory.newCarClusterItemWrapper(car, mapFactory.newMarkerOptions(
                        getMarkerBitmapDescriptor(car, car.id == selectedCar?.id), getLatLng(car)))
                })
            }
            carsClusterManager.cluster()
        }
    }
}
