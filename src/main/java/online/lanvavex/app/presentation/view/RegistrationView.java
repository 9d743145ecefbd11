/*
 * Moxy view contract for sign-up. The presenter fills the form through fillFromModel, reports
 * failed checks as a list of RegistrationInputError, and drives captcha, loading, card attachment
 * and analytics through the other calls. State calls replay their latest value on re-attach.
 * Navigation, errors, dialogs and log events run once.
 */
package online.lanvavex.app.presentation.view;

import android.net.Uri;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import online.lanvavex.app.DataModels.CaptchaModel;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.brandinginfo.AuthMode;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface RegistrationView extends MvpView {

    /**
     * One constant per failed form check; showInputErrors takes a list, so several fields can be
     * flagged in one pass.
     */
    enum RegistrationInputError {
        EmptySurname,
        EmptyName,
        IncorrectEmail,
        IncorrectPhoneNumber,
        IncorrectPassword,
        IncorrectPasswordConfirmation,
        notOlderThanError,
        noDrivingExperienceError,
        EmptyPassportFirstPage,
        EmptyPassportRegistrationPage,
        EmptyDriveLicenseFront,
        EmptyDriveLicenseBack,
        EmptySelfieDriveLicense,
        DisagreeTermOfUse,
        DisagreeContractAgreement,
        DisagreePersonalData
    }

    /**
     * The registration form's state. The draft is stored with a Gson that keeps only @Expose
     * fields, so the photos and the captcha are not restored from it.
     */
    class RegistrationModel {
        /**
         * Text fields start as empty strings rather than null, so a fresh model can fill the
         * inputs directly.
         */
        @Expose public String surname = "";
        @Expose public String name = "";
        @Expose public String patronymic = "";
        @Expose public String email = "";
        @Expose public String phoneNumber = "";
        @Expose public String password = "";
        @Expose public String passwordConfirmation = "";
        @Expose public String promoCode = "";
        /**
         * These booleans default to false, so the age, experience and consent boxes start
         * unticked.
         */
        @Expose public boolean isOlderThan;
        @Expose public boolean isHaveDriveExperience;
        @Expose public boolean termOfUse;
        @Expose public boolean contractAgreement;
        @Expose public boolean personalDataAgree;
        public Uri passportFirstPage;
        public Uri passportRegistrationPage;
        public Uri driveLicenseFront;
        public Uri driveLicenseBack;
        public Uri selfieDriveLicense;
        public CaptchaModel captcha;
    }

    @StateStrategyType(OneExecutionStateStrategy.class)
    void close();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showLoginScreen(AuthMode authenticationMode);

    /**
     * Replays the latest model on re-attach, so the form refills after rotation.
     */
    void fillFromModel(RegistrationModel registrationModel);

    /**
     * One-shot: the errors show once and are not replayed over a recreated form.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showInputErrors(ArrayList<RegistrationInputError> registrationInputErrors);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showSignUpError(int code, String customError);

    void showLoading();

    void hideLoading();

    void enableBetaFunctions(boolean enableBeta);

    void showBrandingSpecificData(BrandingInfo brandingInfo);

    /**
     * showCaptcha and hideCaptcha are separate commands, and each replaces only its own earlier
     * call. Their replay order therefore matches the call order, and the last call wins.
     */
    void showCaptcha(byte[] imageCaptchaBytes);

    void hideCaptcha();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMap();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAttachCardConfirmation();

    void showAttachCardProgress();

    /**
     * One-shot, so the payment page dialog opens once per call.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAttachCardDialog(String paymentPageUri);

    void lockPhoneNumberField(boolean islock);

    /**
     * Analytics hooks run once, so re-attaching does not log the same event twice.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void logStartFirst();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void logSignUp(UserData user);
}
