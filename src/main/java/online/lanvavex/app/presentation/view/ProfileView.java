/*
 * Moxy view contract for the profile screen; the newest UserData passed is replayed whenever a
 * view attaches.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.UserData;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface ProfileView extends MvpView {
    void showProfileData(UserData data);
}
