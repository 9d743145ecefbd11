/*
 * Commands for the loading screen. The tech menu and the Bluetooth control state keep their latest
 * call and are replayed to a recreated view. Navigation to the login, map or next screen, the
 * update prompt, permission and location requests, retry, chat registration and the Firebase
 * success signal each run once, so recreation does not repeat a navigation or a request.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.Location;
import online.lanvavex.app.DataModels.brandinginfo.AuthMode;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface LoadingView extends MvpView {
    void showTechMenu(boolean show);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showLoginScreen(AuthMode authMode);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMapScreen();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showUpdateAppMessage();

    void setBluetoothControlState(int bluetoothState);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showCarBluetoothError(int errorCode);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestBluetoothPermission();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestEnableLocation();

    /**
     * Carries everything the next screen needs in one call: the state, region, country id and
     * coordinates.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void nextActivity(LoadingActivity.State state, Location region, String countryID, Coordinates cord);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void successRequestFirebase();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRetry();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void chatRegistration();
}
