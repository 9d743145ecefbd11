/*
 * Drives the map screen's radar countdown from session updates. When the user has a car radar that
 * is searching now, it shows the time label, spins the radar button and rewrites the remaining
 * time every second; otherwise it hides and stops all of this. The shared Ref holds the single
 * running ticker, so each session emission replaces the earlier timer rather than stacking another
 * one. Each ticker is also added to the activity's createDisposable so it ends along with it.
 */
package online.lanvavex.app.Activities

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.radar.UserCarRadar
import online.lanvavex.app.R
import online.lanvavex.app.utils.NullableWrapper

internal class RadarSessionConsumer(
		private val activity: MapActivity,
		private val radarDisposable : Ref.ObjectRef<Disposable?>,
		private val owner: MapActivityKt
): Consumer<NullableWrapper<SessionData>> {
	override fun accept(wrapper: NullableWrapper<SessionData>) {
		// Picks the first radar with isSearchingNow set. A null session, user or radar list, or no
		// searching radar, gives null and takes the stop branch.
		val carRadarParams = wrapper.value?.user?.carRadars?.firstOrNull { it.isSearchingNow }
				?.let(UserCarRadar::carRadarParams)
		// Shared teardown, run both when no radar is searching and when the end time passes during
		// a countdown; nulling the Ref records that no ticker is active.
		val stopRadarTime = {
			owner.mapActivity.findViewById<TextView>(R.id.mainRadarTime).visibility = View.GONE
			activity.findViewById<ImageButton>(R.id.mainRadarImage).clearAnimation()
			radarDisposable.element?.dispose()
			radarDisposable.element = null
		}
		if (carRadarParams != null) {
			activity.findViewById<TextView>(R.id.mainRadarTime).apply { visibility = View.VISIBLE }
			// Starts the rotation only when none is attached, so repeated session emissions don't
			// restart the spin.
			if (activity.findViewById<ImageButton>(R.id.mainRadarImage).animation == null)
				activity.findViewById<ImageButton>(R.id.mainRadarImage).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_infinite_120))
			// Disposes the previous ticker before storing the new one, so only one interval writes
			// to the label.
			radarDisposable.element?.dispose()
			// Fires at 0 s and then every second, with the label written on the main thread;
			// errors go to RadarTimerErrorHandler.
			radarDisposable.element = Observable.interval(0L, 1L, TimeUnit.SECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							{
								// Checked on every tick; once the end time has passed,
								// stopRadarTime hides the label and disposes this same ticker.
								if (carRadarParams.endTime.isAfterNow) {
									activity.findViewById<TextView>(R.id.mainRadarTime).text = carRadarParams.timeLeft
								} else {
									stopRadarTime()
								}
							},
							RadarTimerErrorHandler
					).addTo(activity.createDisposable)
		} else {
			stopRadarTime()
		}
	}
}
