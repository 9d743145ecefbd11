/*
 * Android location listener that forwards each new fix to the owning MapActivityKt's map widget so
 * the user's position marker can move; status and provider callbacks do nothing.
 */
package online.lanvavex.app.Activities

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

class MapLocationListener internal constructor(private val owner: MapActivityKt): LocationListener {
    override fun onLocationChanged(location: Location) {
        // The ?. skips the update while the widget is null.
        owner.mapActivity.mMapViewWidget?.setMyLocation(location)
    }
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
