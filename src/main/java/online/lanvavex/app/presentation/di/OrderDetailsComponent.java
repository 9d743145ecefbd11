/*
 * Wires the order details presenter through OrderDetailsModule, which already holds the order id.
 * It passes the app's map service provider and the session's orders repository provider.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.presentation.presenter.OrderDetailsPresenter;

/** The details of one past order. */
public final class OrderDetailsComponent {

    private final Provider<OrderDetailsPresenter> orderDetailsPresenterProvider;

    OrderDetailsComponent(SessionComponent session, OrderDetailsModule module) {
        // The factory reads both providers only when the presenter is first requested, and
        // DoubleCheck keeps that presenter for this component.
        orderDetailsPresenterProvider = DoubleCheck.provider(OrderDetailsModule_ProvideOrderDetailsPresenterFactory.create(module,
                session.app.mapServiceProvider, session.ordersRepositoryProvider));
    }

    public OrderDetailsPresenter getOrderDetailsPresenter() {
        return orderDetailsPresenterProvider.get();
    }
}
