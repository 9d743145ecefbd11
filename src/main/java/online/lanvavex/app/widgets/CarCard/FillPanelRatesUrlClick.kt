/*
 * Opens the card view's branding `ratesUrl` through `ShowUrlService`, using the button's context.
 * The URL is null when the branding or its links are absent, and the null is passed on as is.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref
import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.ShowUrlService

class FillPanelRatesUrlClick(
    private val button: Button,
    private val panel: Panel?,
    private val carCardView: CarCardView,
    private val carCardModel: CarCardModel,
    private val rates: AvailableRates?,
    private val orderStage: Ref.ObjectRef<OrderStage>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        ShowUrlService.showUrl(
            button.context,
            carCardView.brandingInfo?.links?.ratesUrl
        )
    }

}
