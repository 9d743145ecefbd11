/*
 * Requests network location updates only when that provider exists, and logs any failure through
 * KotlinUtils instead of throwing it.
 */
package online.lanvavex.app.Activities

import android.location.LocationManager
import online.lanvavex.app.utils.KotlinUtils

class RequestLocationNetwork3(
        private val hasProvider: RequestLocationHasProvider1,
        private val request: RequestLocationUpdates2
) : () -> Unit, Any() {
    override fun invoke() {
        // Returns silently when the device has no network provider.
        if (!hasProvider.invoke(LocationManager.NETWORK_PROVIDER)) return
        try {
            request.invoke(LocationManager.NETWORK_PROVIDER)
        } catch (x: Throwable) {
            // This also catches the RuntimeException that RequestLocationUpdates2 wraps around a
            // SecurityException.
            KotlinUtils.logException(x)
        }

    }
}
