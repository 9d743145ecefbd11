/*
 * Maps an upstream Boolean to an observable that launches the radar screen and emits its result;
 * the Boolean's value is ignored.
 */
package online.lanvavex.app.Activities

import io.reactivex.Observable
import io.reactivex.functions.Function

import online.lanvavex.app.radar.RadarActivity

import rx_activity_result2.Result
import rx_activity_result2.RxActivityResult

internal class RadarIntentStarter(private val activity: MapActivity): Function<Boolean, Observable<Result<MapActivity>>> {
	/**
	 * The !! throws if mBrandingInfo is still null, so branding must be loaded first; the radar
	 * screen receives the radar settings and the current camera position.
	 */
	override fun apply(it: Boolean): Observable<Result<MapActivity>> =
			RxActivityResult.on(activity).startIntent(RadarActivity.newIntent(
					activity.mBrandingInfo!!.settings.carRadar,
					activity.mMapViewWidget.cameraInfo)
			)
}
