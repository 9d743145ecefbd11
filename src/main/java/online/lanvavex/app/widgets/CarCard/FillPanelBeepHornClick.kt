/*
 * Click listener that forwards a tap to the card view's `onBeepHornPressed` callback. When no
 * callback is set, it does nothing.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

class FillPanelBeepHornClick(
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (carCardView.onBeepHornPressed != null)
            carCardView.onBeepHornPressed!!.invoke()
    }
}
