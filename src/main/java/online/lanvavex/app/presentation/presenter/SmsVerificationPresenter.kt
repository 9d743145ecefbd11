/*
 * Drives the SMS-code step of sign-in, reading the phone number and token status that the sign-in
 * interactor cached in the previous step. The typed code is kept in smsCode and sent by either
 * submit (signIn) or import. Both map the interactor's reject reasons to view errors or
 * registration screens and clear the input on any rejection. Resend asks for a fresh code for the
 * same number without a captcha. Chat registration is chosen over the plain flow when the config
 * flag or the beta-functions setting is on.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.SmsToken
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.domain.interactor.SmsSignInInteractor
import online.lanvavex.app.domain.interactor.SmsSignInInteractor.RejectReason.*
import online.lanvavex.app.domain.interactor.SmsSignInInteractor.SmsSignInCallback
import online.lanvavex.app.domain.interactor.SmsSignInInteractor.SmsTokenCallback
import online.lanvavex.app.presentation.view.SmsVerificationView

@InjectViewState
class SmsVerificationPresenter(private val smsSignInInteractor: SmsSignInInteractor,
                               private val configRepository: ConfigRepository,
                               private val userSettingsRepository: UserSettingsRepository

) : MvpPresenter<SmsVerificationView>() {

    /**
     * Restored by onAttach and sent by both submit and import; starts empty.
     */
    private var smsCode = ""

    fun onAttach() {
        viewState.setSmsCode(smsCode)
        // phoneToTokenCache holds the phone number first and its token status second.
        viewState.showPhoneNumber(smsSignInInteractor.phoneToTokenCache.first)
        viewState.showTokenStatus(smsSignInInteractor.phoneToTokenCache.second)
    }

    fun onSmsCodeChanged(newCode: String) {
        smsCode = newCode
        // Submit is enabled only at exactly six characters: "12345" hides it, "123456" shows it,
        // and "1234567" hides it again.
        viewState.showSubmitButton(newCode.length == 6)
    }

    fun onResendCodeClick() {
        viewState.showLoading(true)
        viewState.clearCodeInput()
        // Passes null as the captcha, so a resend never includes one.
        smsSignInInteractor.requestSmsCode(smsSignInInteractor.phoneToTokenCache.first,
                null, object : SmsTokenCallback {
            override fun onSuccess(token: SmsToken) {
                viewState.showLoading(false)
                viewState.showTokenStatus(token)
            }

            override fun onError(error: String?) {
                viewState.showLoading(false)
                viewState.showError(SmsVerificationView.ErrorCode.UnexpectedError)
            }
        })
    }

    fun onImpotrClick() {
        viewState.showLoading(true)
        smsSignInInteractor.`import`(smsSignInInteractor.phoneToTokenCache.first,
                smsCode, object : SmsSignInCallback {
            override fun onSuccess(sessionData: SessionData) {
                viewState.showLoading(false)
                viewState.showMap()
            }

            override fun onReject(rejectCode: SmsSignInInteractor.RejectReason, sessionData: SessionData) {
                viewState.showLoading(false)
                viewState.clearCodeInput()
                // Import maps only these four reasons; any other reason, such as UserBlocked, just
                // stops loading and clears the input.
                when (rejectCode) {
                    WrongCode -> viewState.showError(SmsVerificationView.ErrorCode.WrongCode)
                    MaxNumberOfAttemptsExceeded -> viewState.showError(SmsVerificationView.ErrorCode.ExceededAttempts)
                    // Registration opens here with false, whereas signIn passes
                    // sessionData.canImport.
                    UserNotFound -> viewState.showRegistrationScreen(false)
                    CodeHasExpired -> viewState.showError(SmsVerificationView.ErrorCode.CodeHasExpired)
                    else -> {
                    }
                }
            }

            override fun onError() {
                viewState.showLoading(false)
                viewState.showError(SmsVerificationView.ErrorCode.UnexpectedError)
            }
        })
    }


    fun onSubmitClick() {
        viewState.showLoading(true)

        smsSignInInteractor.signIn(smsSignInInteractor.phoneToTokenCache.first,
                smsCode, object : SmsSignInCallback {
            override fun onSuccess(sessionData: SessionData) {
                Analytics.event(Analytics.AnalyticsEvent.signin_result_ok, "", 0)
                viewState.showLoading(false)
                // With the chat flag or beta functions on, a user not validated by security goes
                // to chat registration; a null user or a validated one goes to the map.
                if (configRepository.androidSignupChat ||
                        userSettingsRepository.isBetaFunctionsEnabled) {
                    val u = sessionData.user
                    if (u != null && !u.isValidatedBySecurity)
                        viewState.showChatRegistrationScreen()
                    else
                        viewState.showMap()
                } else {
                    viewState.showMap()
                }

            }

            override fun onReject(rejectCode: SmsSignInInteractor.RejectReason, sessionData: SessionData) {
                // The reject reason's enum name is sent as the analytics label.
                Analytics.event(Analytics.AnalyticsEvent.signin_result_error, rejectCode.name, 0)
                viewState.showLoading(false)
                viewState.clearCodeInput()
                when (rejectCode) {
                    WrongCode -> viewState.showError(SmsVerificationView.ErrorCode.WrongCode)
                    MaxNumberOfAttemptsExceeded -> viewState.showError(SmsVerificationView.ErrorCode.ExceededAttempts)
                    UserNotFound -> {
                        // The same flag check as on success picks chat registration; otherwise the
                        // registration screen is told whether import is possible.
                        if (configRepository.androidSignupChat ||
                                userSettingsRepository.isBetaFunctionsEnabled) {
                            viewState.showChatRegistrationScreen()
                        } else {
                            viewState.showRegistrationScreen(sessionData.canImport)
                        }
                    }
                    CodeHasExpired -> viewState.showError(SmsVerificationView.ErrorCode.CodeHasExpired)
                    UserBlocked -> viewState.showError(SmsVerificationView.ErrorCode.UserBlocked)
                    else -> {
                    }
                }
            }

            // Failures without a reason show the generic unexpected error.
            override fun onError() {
                viewState.showLoading(false)
                viewState.showError(SmsVerificationView.ErrorCode.UnexpectedError)
            }
        })
    }
}
