/*
 * Reports whether the owner's location manager lists the named provider; the !! throws if the
 * manager is null.
 */
package online.lanvavex.app.Activities

class RequestLocationHasProvider1(private val owner: MapActivityKt) : (String) -> Boolean {
    override fun invoke(provider: String) = owner.locationManager!!.allProviders.contains(provider)
}
