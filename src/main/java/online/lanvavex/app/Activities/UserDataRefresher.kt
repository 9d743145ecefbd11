/*
 * Ignores the activity result's contents and asks the map presenter to reload user data whenever a
 * result arrives.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Consumer

import rx_activity_result2.Result

internal class UserDataRefresher(private val activity: MapActivity): Consumer<Result<MapActivity>> {
	override fun accept(result: Result<MapActivity>): Unit = run { activity.mapPresenter.updateUserData() }
}
