package online.lanvavex.app.data.repository;

import java.util.List;

import online.lanvavex.app.DataModels.OrderDetails;
import online.lanvavex.app.DataModels.OrderShortInfo;

/**
 * The user's past orders.
 */
public interface OrdersRepository {

    /** A page (0-based) of count orders, newest first, over all dates. */
    void getOrders(int count, int page, GetOrdersCallback callback);

    void getOrderDetails(String orderId, GetOrderDetailsCallback callback);

    interface GetOrdersCallback {
        void onSuccess(List<OrderShortInfo> orderList);

        void onDataNotAvailable();
    }

    interface GetOrderDetailsCallback {
        void onSuccess(OrderDetails orderDetails);

        void onDataNotAvailable();
    }
}
