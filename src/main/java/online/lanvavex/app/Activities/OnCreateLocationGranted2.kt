/*
 * Calls setMyLocationEnabled on the activity's map widget for each pair received, ignoring both
 * the permission and the Unit value.
 */
package online.lanvavex.app.Activities

import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.functions.Consumer

class OnCreateLocationGranted2(private val activity: MapActivity) :
        Consumer<Pair<Permission, Unit>> {
    override fun accept(pair: Pair<Permission, Unit>) {
        activity.mMapViewWidget.setMyLocationEnabled()
    }
}
