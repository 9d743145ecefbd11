/*
 * Commands that PasswordLoginPresenter sends to the login screen. Input data, validity marks,
 * progress, login method, tech menu and Bluetooth state keep their latest call and are replayed on
 * reattach. Input errors, sign-in errors, opening the map, and the Bluetooth error, permission and
 * location requests are delivered once.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import java.util.ArrayList;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface LoginView extends MvpView {
    /**
     * onLoginClick can send EmptyLogin and EmptyPassword together, and WrongCredentials comes
     * alone after error code 3.
     */
    enum LoginInputError {
        EmptyLogin,
        EmptyPassword,
        WrongCredentials
    }

    void setInputData(String login, String password);

    void showLoginValidity(boolean isValid);

    void showPasswordValidity(boolean isValid);

    /**
     * PasswordLoginPresenter passes the company phone number first and the i18n phone number mask
     * second.
     */
    void showSupportPhoneNumber(String countryPhonePrefix, String phoneNumber);

    void showProgress(boolean show);

    /**
     * 0 is phone number and 1 is e-mail, as in PasswordLoginPresenter.
     */
    void setupLoginMethod(int typeOfMethod);

    void showTechMenu(boolean show);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showLoginInputErrors(ArrayList<LoginInputError> errors);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showSignInError(String message);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMap();

    /**
     * PasswordLoginPresenter sends 0 unavailable, 1 disconnected, 2 connecting and 3 car state
     * received.
     */
    void setBluetoothControlState(int state);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showCarBluetoothError(int errorResId);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestBluetoothPermission();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestEnableLocation();
}
