/*
 * Moxy view contract for one past order. Each call replays in its latest form on re-attach. Map
 * error and route image are separate commands, so both may replay, in call order.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.OrderDetails;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface OrderDetailsView extends MvpView {
    void showMapError();

    void showRouteMap(byte[] imageBytes);

    void showOrderDetails(OrderDetails orderDetails);

    void showLoading();

    void hideLoading();
}
