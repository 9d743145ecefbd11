/*
 * Adapts a Google LatLng to the shared coordinate interface and converts it to the app's
 * Coordinates.
 */
package online.lanvavex.app.widgets.map.googleMapbox.google.factory

import com.google.android.gms.maps.model.LatLng

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.widgets.map.googleMapbox.factory.LatLngWrapper

class GoogleLatLngWrapper(val latLng: LatLng) : LatLngWrapper {

    override val latitude: Double get() {
        return latLng.latitude
    }

    override val longitude: Double get() {
        return latLng.longitude
    }

    override fun toCoordinates(): Coordinates {
        return Coordinates(latitude, longitude)
    }

    /**
     * The LatLng constructor clamps latitude to ±90 and wraps longitude, so a longitude of 190
     * becomes -170.
     */
    constructor(latitude: Double, longitude: Double) : this(LatLng(latitude, longitude)) {
    }
}
