/*
 * Moxy view contract for the trip history list. With the default strategy, Moxy's view state
 * replays each call to a re-attached view and keeps only the newest call per method.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import java.util.ArrayList;

import online.lanvavex.app.DataModels.OrderShortInfo;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface MyTripsView extends MvpView {
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showOrderDetails(OrderShortInfo orderShortInfo);

    void setupOrdersList(ArrayList<OrderShortInfo> list);

    void showLoading();

    void hideLoading();

    /**
     * Item-range refreshes run once, so a re-attached view does not replay them. It gets the
     * latest setupOrdersList instead.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void updateOrdersList(int startPosition, int itemCount);

    void stopLoadingOrdersHistory();

    void showNoTripsMessage();

    void showTotalRun(double totalRun);
}
