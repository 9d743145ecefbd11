/*
 * Looks up a street address for the car's coordinates with the Android Geocoder and returns it as
 * text, or an empty string when no match is found. A blank result is what `FillPanelAddressMapper`
 * replaces with a distance, so the two can be chained with this callable as the source.
 */
package online.lanvavex.app.widgets.CarCard

import android.location.Address
import android.location.Geocoder
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

class FillPanelAddressCallable(
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : Callable<String> {

    override fun call(): String {
        val geocoder =
            Geocoder(carCardView.context)
        // Asks for at most one match; the call blocks on lookup and may return null or an empty
        // list, and an `IOException` from it propagates out of `call()`.
        val adresses = geocoder.getFromLocation(carCardModel.lat, carCardModel.lng, 1)
        var address = ""
        val oneAdress: Address? = if (adresses == null || adresses.isEmpty()) null else adresses[0]
        if (oneAdress != null) {
            var sub_thoroughfare = oneAdress.subThoroughfare
            var thoroughfare = oneAdress.thoroughfare
            if (oneAdress.subThoroughfare == null)
                sub_thoroughfare = ""
            // An unnamed road gives no useful street, so both parts are cleared; for example,
            // house 12 on "Unnamed Road" yields just a single space, which still counts as blank
            // downstream.
            if (oneAdress.thoroughfare == null || oneAdress.thoroughfare == "Unnamed Road") {
                thoroughfare = ""
                sub_thoroughfare = ""
            }
            // A missing house number leaves a leading space, so only a street name gives " Main
            // Street".
            val adr = "$sub_thoroughfare $thoroughfare"
            address = adr
        }
        return address
    }
}
