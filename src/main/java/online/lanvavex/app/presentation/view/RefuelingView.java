/*
 * Moxy view contract for the refuelling screen. Loading, process, no-need, error, button state and
 * visibility calls replay their latest value on re-attach. Both alert overloads and exitRefueling
 * run once.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.RefuelingInfo;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface RefuelingView extends MvpView {
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAlert(String message);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAlert(int errorCode, int displayMode);

    /**
     * One boolean command, so the replayed value is whichever state was set last.
     */
    void showLoading(boolean state);

    void showRefuelingProcess(RefuelingInfo refuelingInfo);

    void showRefuelingNoNeed(RefuelingInfo refuelingInfo);

    void showRefuelingError(String message);

    void setupOpenCloseButton(int state);

    void isShowRefueling(RefuelingInfo refuelingInfo);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void exitRefueling();
}
