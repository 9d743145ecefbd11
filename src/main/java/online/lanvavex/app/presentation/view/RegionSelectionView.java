/*
 * Moxy view contract for choosing a region; the latest list setup, with its isPrivateShow flag,
 * replays on re-attach.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface RegionSelectionView extends MvpView {
    void initListRegion(boolean isPrivateShow);
}
