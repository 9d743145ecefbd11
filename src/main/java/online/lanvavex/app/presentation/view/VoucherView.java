/*
 * Moxy view contract for entering a voucher. The code field and loading state replay on re-attach.
 * Results, errors and the activation log run once.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.VoucherActivationResult;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface VoucherView extends MvpView {
    void fillVoucherValue(String voucherCode);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showResult(VoucherActivationResult voucherActivationResult);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showError(String message);

    /**
     * Takes no message, unlike showError, which shows the text it is given.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showInvalidVoucherInputError();

    void showLoading(boolean loading);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void logActivite();
}
