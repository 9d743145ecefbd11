/*
 * Moxy view contract for the account screen: personal data, password change, bonuses and
 * invitation link. Display calls replay their latest value on re-attach. The password result
 * messages, errors and logout run once, so they do not repeat after rotation.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.PersonalData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface PersonalDataViewLK extends MvpView {
    /**
     * Replayed with the latest values passed, so the password fields refill after the view is
     * recreated.
     */
    void setupInput(String newPassword, String passwordConfirmation);

    void showPersonalData(PersonalData personalData);

    void showPasswordChangingState(boolean isChangingState);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPasswordChangedSuccessfullyMessage();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPasswordChangeError(int errorCode, String message);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void logout();

    void showBonusesInfo(BrandingInfo brandingInfo);

    void showInvitationLink(String shortDynamicLink);
}
