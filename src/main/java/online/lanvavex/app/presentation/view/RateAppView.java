/*
 * Moxy view contract for the app rating dialog. Whether the feedback field shows is replayed on
 * re-attach. The store redirect, the email redirect with rating and text, and close each run once,
 * so they do not repeat after rotation.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface RateAppView extends MvpView {
    void showFeedbackField(boolean withFeedbackField);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void redirectToAppPage();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void redirectToEmail(int rating, String message);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void close();
}
