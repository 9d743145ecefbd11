/*
 * Registers the owner's location listener with the given provider, asking for updates at least
 * 1000 ms and 3 m apart.
 */
package online.lanvavex.app.Activities

class RequestLocationUpdates2(private val owner: MapActivityKt) : (String) -> Unit {
    override fun invoke(provider: String) {
        try {
            owner.locationManager!!.requestLocationUpdates(provider, 1000, 3f,
                    owner.locationListener)
        } catch (e: SecurityException) {
            // A SecurityException is rethrown as an unchecked RuntimeException.
            throw RuntimeException(e)
        }

    }
}
