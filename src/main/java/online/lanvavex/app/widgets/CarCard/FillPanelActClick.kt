/*
 * Click listener that forwards a tap to the card view's `onActClicked` callback, if one is set.
 * When no callback is assigned, the tap is silently ignored.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

class FillPanelActClick(
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (carCardView.onActClicked != null)
            carCardView.onActClicked!!.invoke()
    }

}
