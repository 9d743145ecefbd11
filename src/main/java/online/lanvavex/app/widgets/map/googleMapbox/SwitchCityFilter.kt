/*
 * Passes only switch-city data whose wrapped location is non-null.
 */
package online.lanvavex.app.widgets.map.googleMapbox

import io.reactivex.functions.Predicate

object SwitchCityFilter : Predicate<SwitchCityData> {
    override fun test(it: SwitchCityData): Boolean =
        it.locationWrapper.value != null
}
