/*
 * Reports the device position through LocationManager. getLocation asks each enabled provider for
 * its last known fix and keeps the newest by time. A context that implements
 * LocationServiceDelegate also gets one fresh network fix on the main looper. A missing permission
 * or network provider is silently ignored.
 */
package online.lanvavex.app.data

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import online.lanvavex.app.DataModels.Coordinates

/**
 * The last known fix of any enabled provider. A context that is a LocationServiceDelegate also
 * gets the next fix through updateWithCoordinate.
 */
class LocationServiceImpl(context: Context) : LocationService {

    /**
     * Only the context passed to the constructor is checked for this interface; no separate
     * delegate can be given.
     */
    interface LocationServiceDelegate {
        fun updateWithCoordinate(location: Location?)
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        if (context is LocationServiceDelegate) {
            try {
                // requestSingleUpdate calls the listener at most once and then drops it, so
                // nothing has to be unregistered.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationListener {
                    override fun onLocationChanged(location: Location) = context.updateWithCoordinate(location)
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }, Looper.getMainLooper())
            } catch (e: SecurityException) {
                // no location permission
            } catch (e: IllegalArgumentException) {
                // no network provider
            }
        }
    }

    override fun getLocation(): Coordinates? {
        // getProviders(true) lists only enabled providers, and those with no cached fix drop out.
        // When none remain, or permission is missing, the result is null.
        val last = try {
            locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        return last?.let { Coordinates(it.latitude, it.longitude) }
    }
}
