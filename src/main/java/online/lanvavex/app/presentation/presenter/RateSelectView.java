/*
 * Commands for the rate selection screen. By default each command's latest call is kept and
 * replayed to a reattached view. Buying a ticket, the purchase message and the loading error run
 * once, so recreating the view does not repeat them.
 */
package online.lanvavex.app.presentation.presenter;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.AvailableRates;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface RateSelectView extends MvpView {
    @StateStrategyType(OneExecutionStateStrategy.class)
    void buyTicket();

    void showRates(AvailableRates availableRates);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showBuyTicketMessage(String message);

    void enableRatesSelection(boolean enable);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void onRatesLoadingError();
}
