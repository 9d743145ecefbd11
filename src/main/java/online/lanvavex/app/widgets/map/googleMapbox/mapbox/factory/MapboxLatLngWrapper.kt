/*
 * Wraps a Mapbox LatLng for shared code, exposing its latitude and longitude and converting them
 * to the app's Coordinates.
 */
package online.lanvavex.app.widgets.map.googleMapbox.mapbox.factory

import com.mapbox.mapboxsdk.geometry.LatLng

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper

class MapboxLatLngWrapper(val latLng: LatLng): LatLngWrapper {
    /**
     * Builds the wrapped LatLng directly from raw latitude and longitude values.
     */
    constructor(latitude: Double, longitude: Double): this(LatLng(latitude, longitude))

    override val latitude: Double
        get() = latLng.latitude
    override val longitude: Double
        get() = latLng.longitude

    override fun toCoordinates(): Coordinates = Coordinates(latitude, longitude)
}
