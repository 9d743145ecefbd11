/*
 * Click listener that ignores the clicked view and calls the card's onUnlockPressed callback,
 * doing nothing when that callback is null.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

internal class CarCardViewFillPanelLambda8(
    private val panel: Panel,
    private val cardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates,
    private val orderStage: Ref.ObjectRef<*>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        cardView.onUnlockPressed?.invoke()
    }

}
