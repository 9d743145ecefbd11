/*
 * Adapts RestApi's order calls to the OrdersRepository callbacks without keeping any state.
 * getOrders passes count and page through unchanged and fills both date arguments of the backend
 * call. Both methods drop the backend's error code and message and report only onDataNotAvailable.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.DataModels.OrderDetails
import online.lanvavex.app.DataModels.OrderShortInfo
import online.lanvavex.app.data.net.RestApi

class OrdersRepositoryImpl(private val backendService: RestApi) : OrdersRepository {

    override fun getOrders(count: Int, page: Int, callback: OrdersRepository.GetOrdersCallback) {
        // Empty dates leave the period open.
        backendService.getOrders(count, page, "", "", object : RestApi.ResponseCallback<List<OrderShortInfo>> {
            override fun onSuccess(data: List<OrderShortInfo>) = callback.onSuccess(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }

    /**
     * The orderId goes to the backend as given; nothing here checks it before the request.
     */
    override fun getOrderDetails(orderId: String, callback: OrdersRepository.GetOrderDetailsCallback) {
        backendService.getOrderDetails(orderId, object : RestApi.ResponseCallback<OrderDetails> {
            override fun onSuccess(data: OrderDetails) = callback.onSuccess(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }
}
