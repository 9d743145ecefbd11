/*
 * Turns a blank address into a distance label from the user's last known location to the car, or
 * into a route prompt when no location is known. Non-blank input passes through unchanged. It is
 * an RxJava `Function`, so it maps the address string emitted upstream.
 */
package online.lanvavex.app.widgets.CarCard

import android.location.Location
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.R

class FillPanelAddressMapper(
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : Function<String, String> {

    override fun apply(t: String): String {
        var address = t
        if (t.isBlank()) {
            // -1 marks "no location known"; `distanceTo` returns only non-negative meters, so it
            // cannot collide with a real distance.
            var meters = -1f
            if (carCardView.getLastKnownLocation() != null) {
                val car_location = Location("car location")
                car_location.longitude = carCardModel.lng
                car_location.latitude = carCardModel.lat
                meters =
                    carCardView.getLastKnownLocation()!!.distanceTo(car_location)
            }
            // Above 1000 m, the distance is shown in kilometres with one decimal, so 2345 m gives
            // "2.3" plus the km string. The decimal separator follows the default locale.
            if (meters > 1000)
                address = String.format(
                    "%1.1f " + carCardView.context.resources.getString(R.string.km),
                    meters / 1000
                )
            else if (meters == -1f)
                address = carCardView.context.resources.getString(R.string.build_route)
            else
                address =
                    meters.toInt().toString() + " " + carCardView.context.resources.getString(R.string.m)
        }
        return address
    }
}
