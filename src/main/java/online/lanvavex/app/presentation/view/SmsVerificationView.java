/*
 * Moxy view contract for entering the SMS code. Phone, code, submit button, token status and
 * loading replay on re-attach. Navigation to the map or to registration, errors and clearing the
 * input run once.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.SmsToken;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface SmsVerificationView extends MvpView {
    /**
     * The failed-check outcomes that showError tells apart.
     */
    enum ErrorCode {
        WrongCode,
        ExceededAttempts,
        CodeHasExpired,
        UnexpectedError,
        UserBlocked
    }

    void showSubmitButton(boolean isShow);

    void showPhoneNumber(String phoneNumber);

    void setSmsCode(String code);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMap();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showError(ErrorCode errorCode);

    /**
     * One-shot, so the input is not cleared again when the view re-attaches.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void clearCodeInput();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRegistrationScreen(boolean isIdentity);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showChatRegistrationScreen();

    void showTokenStatus(SmsToken smsToken);

    void showLoading(boolean isShow);
}
