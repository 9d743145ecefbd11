package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.OrderDetails
import online.lanvavex.app.data.MapService
import online.lanvavex.app.data.repository.OrdersRepository
import online.lanvavex.app.presentation.view.OrderDetailsView

/**
 * Loads one trip's details. The order id comes from the screen's intent through the module.
 */
@InjectViewState
class OrderDetailsPresenter(private val mapService: MapService,
                            private val ordersRepository: OrdersRepository,
                            private val orderId: String?
) : MvpPresenter<OrderDetailsView>() {

    override fun onFirstViewAttach() {
        // Without an id there is nothing to load.
        val orderId = orderId ?: return
        viewState.showLoading()
        ordersRepository.getOrderDetails(orderId, object : OrdersRepository.GetOrderDetailsCallback {
            override fun onSuccess(orderDetails: OrderDetails) {
                viewState.hideLoading()
                viewState.showOrderDetails(orderDetails)
            }

            override fun onDataNotAvailable() {
                viewState.hideLoading()
            }
        })
    }
}
