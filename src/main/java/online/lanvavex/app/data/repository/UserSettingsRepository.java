/*
 * Declares getter and setter pairs for values kept on the device. These cover session and
 * registration state, stored credentials and promo code, rate-app prompting, car Bluetooth
 * settings, the push token and its refresh flag, technical-mode settings, and the map zoom.
 */
package online.lanvavex.app.data.repository;

import online.lanvavex.app.DataModels.CarBluetoothSettings;
import online.lanvavex.app.presentation.view.RegistrationView;

/**
 * The user's settings kept on the device.
 */
public interface UserSettingsRepository {

    boolean isHasAccessLevel();

    String getSessionId();

    void setSessionId(String id);

    void setAccessLevel(boolean hasAccessLevel);

    void setIsSignupChatInProgress(boolean isSignupChatInProgress);

    boolean getIsSignupChatInProgress();

    void setLogin(String value);

    String getEmail();

    void setPassword(String value);

    String getPassword();

    String getReferrerPromoCode();

    void setReferrerPromo(String value);

    boolean isBetaFunctionsEnabled();

    void setBetaFunctionsEnabled(boolean betaFunctions);

    boolean isShowTranslationCodes();

    void setShowTranslationCodes(boolean showTrCodes);

    void setIsAppRated(boolean isRated);

    boolean isAppRated();

    void setNextRateAppRequestIn(int nextRateAppRequest);

    int getNextRateAppRequestIn();

    void setRegistrationTime(long time);

    long getRegistrationTime();

    void setCarBluetoothSettings(CarBluetoothSettings bluetoothSettings);

    CarBluetoothSettings getCarBluetoothSettings();

    void setPushToken(String data);

    String getPushToken();

    /**
     * SMS sign-in sets this to true after it stores a newly signed-in session.
     */
    void setIsNeedRefreshToken(boolean isNeedRefreshToken);

    boolean getIsNeedRefreshToken();

    /**
     * When a confirmed phone has no account, SMS sign-in reads this model, sets its phone number
     * and passes it back here.
     */
    void setRegistrationData(RegistrationView.RegistrationModel data);

    RegistrationView.RegistrationModel getRegistrationData();

    void setRegistrationSession(String registrationSession);

    String getRegistrationSession();

    void setIsTechModeEnabled(boolean enabled);

    boolean getIsTechModeEnabled();

    void setTechBaseUrl(String url);

    String getTechBaseUrl();

    float getUserMapZoomLevel();

    void setUserZoomLevel(double level);
}
