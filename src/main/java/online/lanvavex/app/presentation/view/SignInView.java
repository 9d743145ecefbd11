/*
 * Moxy view contract for phone sign-in. The button, phone number, loading, captcha and tech menu
 * replay their latest state on re-attach. The SMS screen switch, errors and both SMS consent
 * starts run once.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.CaptchaModel;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface SignInView extends MvpView {
    /**
     * Tells showError which request failed; it is passed along with the message.
     */
    enum ErrorCode {
        SmsCodeRequestError,
        CaptchaRequestError
    }

    void showSubmitButton(boolean show);

    void setPhoneNumber(String phoneNumber);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showSmsVerificationScreen();

    void showLoading(boolean show);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showError(ErrorCode errorCode, String message);

    void showCaptcha(CaptchaModel captcha);

    /**
     * Unlike startSmsUserConsent, this variant carries the captcha model along.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void startSmsUserConsentWithoutCaptcha(CaptchaModel captcha);

    void hideCaptcha();

    void showTechMenu();

    void stopRefreshAnimation();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void startSmsUserConsent();
}
