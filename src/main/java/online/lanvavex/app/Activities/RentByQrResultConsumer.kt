/*
 * Handles the backend reply to a rent-by-QR request; non-Success results are ignored. On a Success
 * it shows the user message if the rental failed. If the rental succeeded and the order is in the
 * Inspect state, it enters the inspection condition with an empty list and starts the inspection
 * timer. In every Success case it then asks the presenter to refresh map data.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Consumer

import java.util.ArrayList

import online.lanvavex.app.DataModels.RentByQrResponse
import online.lanvavex.app.data.net.BackendServiceKt
import online.lanvavex.app.data.repository.OrderState

internal class RentByQrResultConsumer(private val activity: MapActivity,
									  private val owner: MapActivityKt
								): Consumer<BackendServiceKt.Result<RentByQrResponse>> {
	override fun accept(result: BackendServiceKt.Result<RentByQrResponse>) {
		if (result is BackendServiceKt.Result.Success) {
			// The !! calls throw if the response body or its isSuccess flag is absent.
			if (!result.response.response!!.isSuccess!!) activity.showAlert(result.response.response!!.userMessage)
val order = result.response.user?.order
			if (result.response.response!!.isSuccess!! && order?.state == OrderState.Inspect) {
				owner.mapActivity.initInspectCondition(ArrayList())
				owner.startInspectionTimer()
			}
			activity.mapPresenter.refreshData("dslkfj")
		}
	}
}
