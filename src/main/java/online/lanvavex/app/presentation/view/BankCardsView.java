/*
 * Commands for the bank cards screen. Commands without their own annotation use
 * AddToEndSingleStrategy: the view state keeps the latest call of each and replays it to an
 * attaching view. That way the card list, empty and error messages, loading, progress and the
 * pay-debt panel come back after recreation. Payment requests, the attach-card page, one-off
 * messages and the login screen use OneExecutionStateStrategy and are delivered once.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import java.util.List;

import online.lanvavex.app.DataModels.BankCard;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface BankCardsView extends MvpView {
    void updateCardsList(List<BankCard> bankCards);

    /**
     * Runs once, so a recreated screen does not open the payment page again.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestPayment(String paymentPageUri);

    void showNoCardsMessage();

    void showLoadingCardsError();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAttachCardView(String paymentPageUri);

    void showLoading(boolean show);

    void showProgress(boolean show);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showOperationFailedMessage(String message);

    /**
     * PayDebtCallback calls this with false after a successful payment, followed by
     * showDebtPaidMessage.
     */
    void showPayDebtView(boolean show);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showDebtPaidMessage();

    /**
     * PayDebtCallback passes the server's error text here, which may be null.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMessage(String message);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showLoginScreen();
}
