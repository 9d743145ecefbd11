/*
 * Handles a rate chosen in the list by passing its id to `onTariffPressed`. This happens only when
 * the rate is not current, the car ticket has no `ratePackId` and a callback exists.
 */
package online.lanvavex.app.widgets.CarCard

import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates

class FillPanelRateSelected(
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : Function1<RatesAdapter.Rate, Unit> {
    override fun invoke(rate: RatesAdapter.Rate) {
        if (!rate.isCurrent && this.carCardModel?.carTicket?.ratePackId == null && carCardView.onTariffPressed != null) {
            carCardView.onTariffPressed!!.invoke(rate.id)
        }
    }
}
