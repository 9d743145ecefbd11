/*
 * Clears the presenter's needSelectNearestCar flag on every emitted string, whatever its value.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Consumer

class OnCreateResetNearestCar22(private val activity: MapActivity) : Consumer<String> {
    override fun accept(s: String) {
        activity.mapPresenter.needSelectNearestCar = false
    }
}
