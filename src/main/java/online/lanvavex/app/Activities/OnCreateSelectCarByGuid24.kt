/*
 * Takes a guid and a car list, and has the activity select the car whose id equals that guid,
 * passing the presenter's branding info.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Consumer
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.utils.KotlinUtils

class OnCreateSelectCarByGuid24(private val activity: MapActivity) :
        Consumer<Pair<String, List<CarData>>> {
    override fun accept(pair: Pair<String, List<CarData>>) {
        val (guid, cars) = pair
        // find returns the first match, so duplicate ids resolve to the earliest car in the list.
        val data = cars.find { it.id == guid }
        if (data != null) {
            activity.selectCar(activity.mapPresenter.brandingInfo, data, true)
        } else {
            // A missing guid is logged as a GuidNotFoundException rather than thrown from accept.
            KotlinUtils.logException(MapActivityKt.GuidNotFoundException("guid: $guid"))
        }
    }
}
