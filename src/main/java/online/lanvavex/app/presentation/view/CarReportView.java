/*
 * Commands for reporting a car's condition with photos. Reporting, cancelling and photo count
 * updates run once. The photo list and the no-photos flag keep their latest call and are replayed
 * when the view attaches.
 */
package online.lanvavex.app.presentation.view;

import android.net.Uri;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import java.util.List;

import online.lanvavex.app.DataModels.CarCondition;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface CarReportView extends MvpView {
    @StateStrategyType(OneExecutionStateStrategy.class)
    void reportCarProblems(CarCondition carCondition);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void reportCancelCarProblems(CarCondition carCondition);

    void setUpPhotoList(List<Uri> photoList);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void updatePhotosList(int imageCount);

    /**
     * A single boolean command, so one kept entry covers both showing and hiding.
     */
    void showNoPhotosMessage(boolean show);
}
