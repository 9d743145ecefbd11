/*
 * When a Unit arrives, this consumer shows the map's my-location button and turns each click into
 * a request for coarse and fine location. If either one is granted, it calls setMyLocationEnabled
 * on the map widget, asks the owner for a location and then tells the presenter. Errors in the
 * click chain go to MyLocationClickErrorLogger.
 */
package online.lanvavex.app.Activities

import android.Manifest
import android.view.View
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import online.lanvavex.app.utils.loggedClicks

class MyLocationButtonWiring(
        private val activity: MapActivity,
        private val owner: MapActivityKt
) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        // Shows the button and wires its clicks; the subscription lives in startDisposable.
        activity.mMyLocationButton.apply {
            visibility = View.VISIBLE
            loggedClicks()
                    .switchMapSingle {
                        // switchMapSingle drops a permission request that is still pending when a
                        // new click arrives, so only the latest click's answers go on; toList
                        // gathers both answers into one list for AnyPermissionGrantedPredicate.
                        owner.rxPermissions.requestEach(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ).toList()
                    }.filter(AnyPermissionGrantedPredicate)
                    .subscribe({
                        // Reached only when coarse or fine location, or both, was granted.
                        activity.mMapViewWidget.setMyLocationEnabled()
                        owner.requestLocation()
                        activity.mapPresenter.onMyLocationClick()
                    }, MyLocationClickErrorLogger).addTo(activity.startDisposable)
        }
    }
}
