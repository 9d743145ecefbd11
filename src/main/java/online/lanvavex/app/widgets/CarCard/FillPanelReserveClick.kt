/*
 * Forwards a tap to `onReservePressed` with the rate id from the card view's rates adapter, or
 * null when there is no adapter. Without a callback, nothing happens.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

class FillPanelReserveClick(
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (carCardView.onReservePressed != null)
            carCardView.onReservePressed!!.invoke(carCardView.ratesAdapter?.getRateId())
    }
}
