/*
 * Carries one order id into the presenter that shows that order. Each component made with a module
 * therefore gets a presenter fixed to that id.
 */
package online.lanvavex.app.presentation.di;

import androidx.annotation.Nullable;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.data.MapService;
import online.lanvavex.app.data.repository.OrdersRepository;
import online.lanvavex.app.presentation.presenter.OrderDetailsPresenter;

@Module
class OrderDetailsModule {

    /**
     * Null is passed on unchanged. OrderDetailsPresenter then returns from onFirstViewAttach
     * without loading anything.
     */
    @Nullable
    private final String mOrderId;

    OrderDetailsModule(@Nullable String orderId) {
        mOrderId = orderId;
    }

    @Provides
    OrderDetailsPresenter provideOrderDetailsPresenter(MapService mapService, OrdersRepository ordersRepository) {
        return new OrderDetailsPresenter(mapService, ordersRepository, mOrderId);
    }
}
