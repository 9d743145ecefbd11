/*
 * Handles a tap like `FillPanelReserveClick`: it passes the rates adapter's rate id, or null
 * without an adapter, to `onReservePressed`, if that callback is set.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

class FillPanelSubtitleReserveClick(
    private val subtitle: String,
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
